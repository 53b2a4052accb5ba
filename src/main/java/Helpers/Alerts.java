/*
 * Shows modal OK and yes/no dialogs that can only be closed with their buttons. A single static
 * handler and message code, set by callBackMessage before a dialog is shown, receive the button
 * result. On a click the code is sent as arg1 to the handler after 10 ms, with arg2 set to 1 for
 * yes and 0 for no in JaNein. The code is then cleared, so each registration produces at most one
 * callback. All dialogs share this static state, so whichever dialog is clicked first uses the
 * registration that is current at that moment.
 */
package Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class Alerts {

	private static Handler handler = null;
	private static int msg = 0;
	
	/**
	 * Creating an instance clears the shared callback registration.
	 */
	public Alerts() {
		handler = null;
		msg = 0;
	}
	
	/**
	 * Unlike the other overloads, this one does nothing when the context is null and logs a failed
	 * show instead of throwing.
	 */
	public static void Ok(int Titel, int Text, Context context){
		if( context != null)	{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Titel);
			builder.setMessage(Text);
			builder.setCancelable(false);
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// A code of 0 or less means no callback was requested; the click still closes
					// the dialog.
					if(handler != null && msg > 0) {
						Message message = new Message();
				    	message.arg1 = msg;
				    	handler.sendMessageDelayed(message,10);
					}
					// Cleared even without a handler, so a later dialog does not reuse an earlier
					// code.
					msg = 0;
				}
			});
			try {
				builder.show();
			} catch (Exception e) {
				Constants.AppendLog("Alerts OK", "Unbekannter Fehler");
			}
		}
	}
	public static void Ok(String Titel, String Text, Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Titel);
		builder.setMessage(Text);
		builder.setCancelable(false);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(handler != null && msg > 0) {
					Message message = new Message();
			    	message.arg1 = msg;
			    	handler.sendMessageDelayed(message,10);
				}
				msg = 0;
			}
		});
		builder.show();
	}
	public static void Ok(int Titel, String Text, Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Titel);
		builder.setMessage(Text);
		builder.setCancelable(false);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(handler != null && msg > 0) {
					Message message = new Message();
			    	message.arg1 = msg;
			    	handler.sendMessageDelayed(message,10);
				}
				msg = 0;
			}
		});
		builder.show();
	}
	public static void Ok(String Titel, int Text, Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Titel);
		builder.setMessage(Text);
		builder.setCancelable(false);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(handler != null && msg > 0) {
					Message message = new Message();
			    	message.arg1 = msg;
			    	handler.sendMessageDelayed(message,10);
				}
				msg = 0;
			}
		});
		builder.show();
	}
	
	/**
	 * Both buttons send the same arg1; only arg2 tells the handler which button was pressed.
	 */
	public static void JaNein(int Titel, String Text, int jaText, int neinText , Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Titel);
		builder.setMessage(Text);
		builder.setCancelable(false);
		builder.setPositiveButton(jaText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(handler != null && msg > 0) {
					Message message = new Message();
			    	message.arg1 = msg;
			    	message.arg2 = 1;
			    	handler.sendMessageDelayed(message,10);
				}
				msg = 0;
			}
		});
		builder.setNegativeButton(neinText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(handler != null && msg > 0) {
					Message message = new Message();
			    	message.arg1 = msg;
			    	message.arg2 = 0;
			    	handler.sendMessageDelayed(message,10);
				}
				msg = 0;
			}
		});
		builder.show();
	}

	
	/**
	 * Must be called before the dialog's button is clicked; _msg must be above 0 for any message
	 * to be sent.
	 */
	public static void callBackMessage(Handler _handler, int _msg) {
		handler = _handler;
		msg = _msg;
	}
}
