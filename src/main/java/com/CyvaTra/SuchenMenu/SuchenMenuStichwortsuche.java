package com.CyvaTra.SuchenMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AlleStichworteRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.IOException;
import java.io.InputStream;

public class SuchenMenuStichwortsuche extends Activity implements DownloadInternetDataThreadInterface {

    private Context context;

    private GlobalRef globalRef;
    /**
     * Handler fuer die Allgemeinen Aktionen
     */
    private Handler handler;
    // Uebergabeparameter
    Bundle intentGetParams;

    private BitteWarten bitteWarten;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Die Referenz auf die globalen Variablen aufbauen
         */
        this.globalRef = CyvaTra.getInstance().globalRef;

        /*
         * den Context fuer das erneute Aufsetzen merken
         */
        context = this;

        /**
         * Parameter aus intent holen
         */
        intentGetParams = this.getIntent().getExtras();

        /**
         * ggf. Querformat erzwingen
         */
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

        if (globalRef.KuId != null) {
            if (!orientationGeandert) {
                this.setContentView(R.layout.stichwortsuche);

                // TableView initialisieren
                customizeTableView();

                // Datenempfang vorbereiten
                establishMessageHandler();
            }
        }

        // Keine Kunden-Id?
        else {
            this.finish();
        }


    }

    private void customizeTableView() {

        /**
         * ZurueckButton mit dem uebergebenen Titel
         */
        Button backButton = (Button) findViewById(R.id.TopBarBackButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(intentGetParams.getInt("BackButtonTitle"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endActivity();
            }
        });


        /**
         * Start Suchen - Button
         */
        Button sucheStarten = (Button) findViewById(R.id.StichwortSucheStarten);
        sucheStarten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sucheStarten();
            }
        });

    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

        boolean bOk;

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            bOk = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            endActivity();
            bOk = true;
        } else {
            bOk = super.onKeyDown(keyCode, event);
        }

        return bOk;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Actvity aufgesetzt über startActivityForResult?
        if (intent != null) {
            endActivity(intent);
        }
    }

    /**
     * ueber return beenden, d.h. die Daten werden zurueckgegeben
     *
     * @param intent Intent
     */
    private void endActivity(Intent intent) {
        setResult(Activity.RESULT_OK, intent);
        endActivity();
    }

    /**
     * ohne return beenden, d.h. keine Daten werden zurueckgegeben
     */
    private void endActivity() {
        finish();

        // Animation starten
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Message-Handler ueber den eine Rueckmeldung in diesen Activity's-Thread umgeleitet wird
     */
    private void establishMessageHandler() {

        this.handler = new Handler() {

            public void handleMessage(Message message) {
                switch (message.arg1) {
                    case 4:
                        Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Aendern_Sie_die_Suchbegriffe_oder_Suchorte_, context);
                        break;
                    case 5:
                        Alerts.callBackMessage(handler, 6);
                        Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
                        break;
                    case 6:
                        endActivity();
                        break;
                }
            }
        };
    }

    private void sucheStarten() {
        EditText edStichworte = (EditText) findViewById(R.id.Stichworte);
        String stichworte = edStichworte.getText().toString();

        if (stichworte.length() < 3) {
            Alerts.Ok(R.string.sz_Text_zu_kurz_, R.string.sz_Bitte_mindestens_ein_Wort_mit_drei_Zeichen_eingebe, this);
            return;
        }

        CheckBox cb_InTouren = (CheckBox) findViewById(R.id.cb_InTouren);
        CheckBox cb_InPois = (CheckBox) findViewById(R.id.cb_InPois);
        CheckBox cb_InBerge = (CheckBox) findViewById(R.id.cb_InBerge);
        CheckBox cb_InAdressen = (CheckBox) findViewById(R.id.cb_InAdressen);


        if (!cb_InTouren.isChecked() && !cb_InPois.isChecked() && !cb_InBerge.isChecked() && !cb_InAdressen.isChecked()) {
            Alerts.Ok(R.string.sz_Kein_Suchort_definiert_, R.string.sz_Bitte_mindestens_ein_Suchort_anklicken_, this);
            return;
        }

        stichworte = stichworte.replace("   ", " ").replace("  ", " ");

        stichworte = stichworte.replace(", ", "%20").replace("; ", "%20").replace(". ", "%20").replace("& ", "%20");
        stichworte = stichworte.replace(",", "%20").replace(";", "%20").replace(".", "%20").replace("&", "%20");
        stichworte = stichworte.replace(" ", "%20");


        String szQuery = globalRef.Href2;

        if (!Constants.checkInternetConnection(globalRef.appContext)) {

            Message message = new Message();
            message.arg1 = 5;
            this.handler.sendMessageDelayed(message, 10);

        } else {

            /**
             * Abfrage globalRef.AlleStichworte
             */
            this.bitteWarten = new BitteWarten(this, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 0);
            szQuery = szQuery + "cmd=GetSuchenOrte";
            szQuery = szQuery + "&LangDialog=" + globalRef.Sprache;
            szQuery = szQuery + "&SearchTxt=" + Constants.stringEncodeUtf8(stichworte);
            if (cb_InTouren.isChecked()) szQuery = szQuery + "&Touren=1";
            else szQuery = szQuery + "&Touren=0";
            if (cb_InPois.isChecked()) szQuery = szQuery + "&Pois=1";
            else szQuery = szQuery + "&Pois=0";
            if (cb_InBerge.isChecked()) szQuery = szQuery + "&Geo=1";
            else szQuery = szQuery + "&Geo=0";
            if (cb_InAdressen.isChecked()) szQuery = szQuery + "&Adr=1";
            else szQuery = szQuery + "&Adr=0";
            szQuery = szQuery + "&XKo=" + globalRef.LastPosi.X;
            szQuery = szQuery + "&YKo=" + globalRef.LastPosi.Y;


            // Abfrage "GetSuchenOrte" aufsetzen
            DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetSuchenOrte", szQuery);
            downloadInternetDataThread.start();

        }

    }

    @Override
    public void internetFinish(String resultsetName, InputStream inputStream) {

        int x;
        String szRecords = "";

        if (resultsetName.equals("GetSuchenOrte")) {

            /**
             * Rueckmeldung, alle Zeilen lesen und auswerten
             */
            // Alle Zeilen in szRecords einlesen
            try {
                szRecords = DownloadInternetDataThread.convertStreamToString(inputStream);
            } catch (IOException e) {
            }

            this.globalRef.AlleStichworte.clear();

            // Felder eines Stichworts sind durch "\t" getrennt,
            // Stichworte enden mit dem unsichtbaren Zeichen "\v"
            if (!szRecords.contains("\u000b")) {
            } else if (!szRecords.contains("\t")) {
            } else {

                String tmpAlleStichworte[] = TextUtils.split(szRecords, "\u000b");
                String alteStichwortArt = "";
                for (x = 0; x < tmpAlleStichworte.length; x++) {

                    // Einen Record gefunden
                    if (!tmpAlleStichworte[x].contains("\t")) continue;

                    String StichwortDetails[] = TextUtils.split(tmpAlleStichworte[x], "\t");

                    AlleStichworteRecord record = new AlleStichworteRecord();

                    // Stichwortsdaten
                    if (!alteStichwortArt.equals(StichwortDetails[0])) {
                        alteStichwortArt = StichwortDetails[0];
                        record.newTitel = true;
                    }
                    record.Art = StichwortDetails[0];
                    record.Sortierung = StichwortDetails[1];
                    record.IdOderKoordinate = StichwortDetails[2].toUpperCase();
                    record.Titel = StichwortDetails[3];
                    record.Zusatz = StichwortDetails[4];
                    if (StichwortDetails[5].equals("1")) record.thumbVorhanden = true;
                    else record.thumbGeladen = true;

                    // sechsstellige ID, auf acht Stellen auffuellen
                    if (record.IdOderKoordinate.length() == 6) {
                        String nr = "00" + record.IdOderKoordinate;
                        record.thumbNail = PoiDetailRecord2.setDefaultThumbNail(record.thumbVorhanden, nr, 3);
                    }

                    // achtstellige ID
                    if (record.IdOderKoordinate.length() == 8) {
                        record.thumbNail = PoiDetailRecord2.setDefaultThumbNail(record.thumbVorhanden, record.IdOderKoordinate, 3);
                    }

                    // Poi/Geo/Adresse?
                    if (record.IdOderKoordinate.contains("/")) {
                        if (record.Art.contains("Adres")) {
                            Resources myResources = CyvaTra.getInstance().getResources();
                            record.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_hausnummer", "drawable", "com.CyvaTra"));
                        } else {
                            String nr = record.IdOderKoordinate.substring(record.IdOderKoordinate.length() - 8, record.IdOderKoordinate.length());
                            record.thumbNail = PoiDetailRecord2.setDefaultThumbNail(record.thumbVorhanden, nr, 1);
                        }
                    }

                    // Den Record in globalRef.AlleStichworte uebernehmen
                    globalRef.AlleStichworte.add(record);
                }

            }

            // Meldung ueber Download zuruecksetzten und Download-Dialog schliessen
            this.bitteWarten.stoppMeldung();

            // Ergebnisse anzeigen
            if (this.globalRef.AlleStichworte.isEmpty()) {
                // keine Ergebnisse
                Message message = new Message();
                message.arg1 = 4;
                this.handler.sendMessageDelayed(message, 10);
            } else {
                // ok, Resultate anzeigen
                Intent intent = new Intent(context, SuchenMenuStichwortsucheResultate.class);
                Bundle intentParams = new Bundle();
                intentParams.putInt("BackButtonTitle", R.string.sz_Stichwortsuche_);
                intent.putExtras(intentParams);
                this.startActivityForResult(intent, 9);
            }
        }
    }

    @Override
    public void internetFail(String resultsetName) {
        if (resultsetName.equals("GetSuchenOrte")) {

            // Meldung ueber Download zuruecksetzten und Download-Dialog schliessen
            bitteWarten.stoppMeldung();

            Message message = new Message();
            message.arg1 = 5;
            this.handler.sendMessageDelayed(message, 10);
        }
    }
}
