package com.CyvaTra.PoiBeschrieb;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.SpinAdapter;

import Records.GlobalRef;
import Records.TourDetailRecord2;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko2;
import com.CyvaTra.MapCanvas.Poi;
import com.CyvaTra.R;

import java.io.IOException;
import java.io.InputStream;

public class PoiRouting extends Activity implements DownloadInternetDataThreadInterface
	{

		private Context				context;
		private String				PoiId			= "";				// übergabe von Routing
		private String				PoiTitel		= "";
		private String				RoutingTrackId	= "";				// für die anzeige bei der Karte

		private Ko2					meinePosi		= new Ko2();

		private Spinner				spinnerStart;
		private Spinner				spinnerBerechnungsmethode;
		private GlobalRef			globalRef;

		private Handler				handler;
		private BitteWarten			bitteWarten;

		Bundle						intentGetParams;

		ArrayAdapter<SpinRoutingPoisAdapter>	startAdapter;
		ArrayAdapter<SpinAdapter>				berechnungsmethodeAdapter;

		/** Called when the activity is first created. */
		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				globalRef = CyvaTra.getInstance().globalRef;
				context = this;
				intentGetParams = getIntent().getExtras();

				boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
				if (globalRef.KuId != null)
					{
						if (!orientationGeandert)
							{
								setContentView(R.layout.poi_routing); // erst nachdem wir die generelle Ausrichtung festgelegt haben das
																						// Layout laden
								establishMessageHandler();
								customizeTableView();
								refreshView();
							}
					}
				else
					finish();
			}

		private void customizeTableView()
			{
				PoiId = intentGetParams.getString("PoiId");
				PoiTitel = intentGetParams.getString("Titel");
				meinePosi.X = intentGetParams.getDouble("PosiX"); // meine position ist gegebenFalls die position vom POI
				meinePosi.Y = intentGetParams.getDouble("PosiY");

				TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
				topBarTitel.setText(PoiTitel);

				this.spinnerStart = (Spinner) findViewById(R.id.SpinnerStart);
				startAdapter = new ArrayAdapter<SpinRoutingPoisAdapter>(this, android.R.layout.simple_spinner_item);
				for (String key : globalRef.mapCanvas.Pois.keySet())
					{
						Poi poi = globalRef.mapCanvas.Pois.get(key);
						if (!PoiId.equals(poi.poiId))
							{
								String titel;
								if (poi.titel.equals("MyPosition"))
									titel = globalRef.getString(R.string.sz_GPS_Postion_);
								else
									titel = poi.titel;

								SpinRoutingPoisAdapter item = new SpinRoutingPoisAdapter(poi.poiId, titel, poi.X, poi.Y);
								
								startAdapter.add(item);
							}
						else
						{
							meinePosi.X = poi.X;
							meinePosi.Y = poi.Y;
						}
					}
				startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerStart.setAdapter(startAdapter);
				spinnerStart.setSelection(0);
				spinnerStart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
							{
								refreshView();
							}

						@Override
						public void onNothingSelected(AdapterView<?> arg0)
							{
							}
					});

				this.spinnerBerechnungsmethode = (Spinner) findViewById(R.id.SpinnerBerechnungsmethode);
				berechnungsmethodeAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
				berechnungsmethodeAdapter.add(new SpinAdapter("0", globalRef.getString(R.string.sz_Luftlinie_)));
				berechnungsmethodeAdapter.add(new SpinAdapter("1", globalRef.getString(R.string.sz_Wanderwegnetz_)));
				berechnungsmethodeAdapter.add(new SpinAdapter("2", globalRef.getString(R.string.sz_Fahrradnetz_)));
				berechnungsmethodeAdapter.add(new SpinAdapter("3", globalRef.getString(R.string.sz_Motorfahrzeugnetz)));

				berechnungsmethodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerBerechnungsmethode.setAdapter(berechnungsmethodeAdapter);
				spinnerBerechnungsmethode.setSelection(0);
				spinnerBerechnungsmethode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
							{
								refreshView();
							}

						@Override
						public void onNothingSelected(AdapterView<?> arg0)
							{
							}
					});

				// Zurückbutton
				Button backButton = (Button) findViewById(R.id.TopBarBackButton);
				backButton.setVisibility(View.VISIBLE);
				backButton.setText(intentGetParams.getString("BackButtonTitle"));
				backButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
							{
								endActivity();
							}
					});

				Button stichwortSucheStarten = (Button) findViewById(R.id.StichwortSucheStarten);
				stichwortSucheStarten.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
							{
								// da ja im Prinzip wie ein GoToPoi gestartet wird, muss der Poi auf die Karte
								globalRef.mapCanvas.addPoiOnMap(PoiId, false);

								int startPoi = spinnerStart.getSelectedItemPosition();
								int berechnungsart = spinnerBerechnungsmethode.getSelectedItemPosition();

								if (berechnungsart == 0) // Luftlinie
								{
									Bundle bundle = new Bundle();
									bundle.putString("CallFunction", "gotoKarteAndStartGoto");
									bundle.putString("StartPoiId", startAdapter.getItem(startPoi).id);
									bundle.putString("EndPoiId", PoiId);
									endActivity(bundle);
								}
								else
									startRoutingGoto(berechnungsart);
							}
					});
			}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				boolean returnvalue = true;
				switch (keyCode)
					{
					case KeyEvent.KEYCODE_SEARCH:
						break;
					case KeyEvent.KEYCODE_BACK:
						endActivity();
						break;
					default:
						returnvalue = super.onKeyDown(keyCode, event);
						break;
					}
				return returnvalue;
			}

		private void establishMessageHandler()
			{
				handler = new Handler()
					{
						public void handleMessage(Message msg)
							{
								int start, berechnungsart;
								switch (msg.arg1)
									{
									case 6: // Activity beenden
										endActivity();
										break;
									case 5: // keine Internetdaten
										Alerts.callBackMessage(handler, 6);
										Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
										break;
									case 7: // Ansicht auffrischen
										start = spinnerStart.getSelectedItemPosition();
										berechnungsart = spinnerBerechnungsmethode.getSelectedItemPosition();

										TextView hilfe = (TextView) findViewById(R.id.Hilfe);
										Button btnText = (Button) findViewById(R.id.StichwortSucheStarten);

										if (berechnungsart == 0) //Luftlinie
										{
											hilfe.setText(R.string.sz_Bitte_Start_der_Route_und_Berechnungsmethode_waehl1);

											int distance = meinePosi.DistanceTo(startAdapter.getItem(start).Posi);
											if (distance > 4999999)
												distance = 0;
											String buttonText = String.format(globalRef.getString(R.string.sz_GoTo_Distanz_Pd_m_), distance);
											btnText.setText(buttonText);
										}
										else
											{
												hilfe.setText(R.string.sz_Bitte_Start_der_Route_und_Berechnungsmethode_waehl2);
												btnText.setText(R.string.sz_Berechne_Route_);
											}
										break;
									case 10: // Routentrack auf der Karte anzeigen
										Bundle bundle = new Bundle();
										bundle.putString("CallFunction", "gotoKarteAndStartTrack");
										bundle.putString("TrackId", RoutingTrackId);
										bundle.putBoolean("multimediaMeldungZeigen", false);
										bundle.putBoolean("startpunktAufKartenmittelpunkt", globalRef.TourenStartJump);
										endActivity(bundle);
										break;
									default:
										break;
									}
							}
					};
			}

		private void endActivity(Bundle bundle)
			{
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				endActivity();
			}

		private void endActivity()
			{
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}

		private void refreshView()
			{
				Message message = new Message();
				message.arg1 = 7;
				handler.sendMessageDelayed(message, 10);
			}

		void startRoutingGoto(int iRoutingIndex)
			{
				int startIndex = spinnerStart.getSelectedItemPosition();

				SpinRoutingPoisAdapter poi = startAdapter.getItem(startIndex);
				Ko2 startKo = new Ko2();
				if(poi.Posi.X == 0.0 && poi.Posi.Y == 0.0)
					startKo.CopyFrom(globalRef.LastPosi);
				else
					startKo.CopyFrom(poi.Posi);

				if (Constants.checkInternetConnection(globalRef.appContext))
					{
						bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 240);
						bitteWarten.zeigeSekundenProgress(240);
						String szQuery = globalRef.Href2;
						szQuery += "cmd=" + "NetworkSucheWegXxx";
						szQuery += "&LangDialog=" + globalRef.Sprache;
						szQuery += "&StartX=" + startKo.X;
						szQuery += "&StartY=" + startKo.Y;
						szQuery += "&ZielX=" + meinePosi.X;
						szQuery += "&ZielY=" + meinePosi.Y;
						// RoutingNetz: X01 Fahrrad, X02 Fuss, X99 M-Fahrzeuge

						String RoutingNetz = "";
						switch (iRoutingIndex)
							{
							case 1: //Wanderweg
								RoutingNetz = "X02";
								break;
							case 2: //Fahrrad
								RoutingNetz = "X01";
								break;
							case 3: //M-Fahrzeug
								RoutingNetz = "X99";
								break;
							default:
								RoutingNetz = "X02";
								break;
							}
						szQuery += "&RoutingNetz=" + RoutingNetz;

						DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "NetworkSucheWegXxx", szQuery);
						downloadInternetDataThread.start();
					}
				else
					{
						Message message = new Message();
						message.arg1 = 5;
						handler.sendMessageDelayed(message, 10);
					}
			}

		public void internetFinish(String key, InputStream returnStream)
			{
				if (key.equals("NetworkSucheWegXxx"))
					{
						int segment = -1; // Segmentnummer der Track-Zeile

						TourDetailRecord2 Tour = new TourDetailRecord2();

						String szRecords;
						szRecords = "";
						try
							{
								szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
							}
						catch (IOException e)
							{
								internetFail(key);
								return;
							}


						int berechnungsart = spinnerBerechnungsmethode.getSelectedItemPosition();
						SpinRoutingPoisAdapter startPoi = startAdapter.getItem(spinnerStart.getSelectedItemPosition());

						if (szRecords.contains("\u000b") & szRecords.contains("\t"))
							{
								String[] tmpArray;
								String[] gpsFelder;

								tmpArray = TextUtils.split(szRecords, "\u000b");

								for (int i = 0; i < tmpArray.length; i++)
									{
										if (tmpArray[i].contains("\t"))
											{

												gpsFelder = TextUtils.split(tmpArray[i], "\t");

												if (gpsFelder[0].equals("HEAD"))
													{
														Tour.TrackId = PoiId + '-' + Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss");
														Tour.Titel = gpsFelder[1];
														Tour.Titel = Tour.Titel.replace("aaaaa", startPoi.titel);
														Tour.Titel = Tour.Titel.replace("bbbbb", PoiTitel);
														Tour.Text = "";

														Resources myResources = CyvaTra.getInstance().getResources();
														Tour.thumbNail = BitmapFactory.decodeResource(myResources, R.drawable.menu_steinmitpfeil);

														Tour.Art = globalRef.getString(R.string.sz_Routing_) + " ";
														Tour.ArtNr = "999";

														switch (berechnungsart)
															{
															case 0: //Luftlinie
																Tour.Art += globalRef.getString(R.string.sz_Luftlinie_);
																Tour.ArtNr = "X2";
																break;
															case 1: //Wanderweg
																Tour.Art += globalRef.getString(R.string.sz_Wanderwegnetz_);
																Tour.ArtNr = "X2";
																break;
															case 2: //Fahrrad
																Tour.Art += globalRef.getString(R.string.sz_Fahrradnetz_);
																Tour.ArtNr = "X1";
																break;
															case 3: //M-Fahrzeug
																break;
															default:
																break;
															}

														Tour.Beschrieb = gpsFelder[2].replace("\r", "");
														Tour.Beschrieb = Tour.Beschrieb.replace("VON «» NACH «»", "");
														Tour.Beschrieb = Tour.Beschrieb.replace("VON «» ", "");
														Tour.Beschrieb = Tour.Beschrieb.replace("NACH «»", "NACH «ZIEL»");
														Tour.Zustandsberichte = gpsFelder[3];
														Tour.Text = gpsFelder[4];
														Tour.PrLang = Constants.tryParseDouble(gpsFelder[5], 0);
														Tour.PrZeit = Constants.tryParseDouble(gpsFelder[6], 0);
														Tour.PrHoch = Constants.tryParseInt(gpsFelder[7], 0);
														Tour.PrAbstieg = Constants.tryParseInt(gpsFelder[8], 0);
														Tour.PrHoPu = Constants.tryParseInt(gpsFelder[9], 0);

														Tour.fotosVorhanden = false;
														Tour.profilVorhanden = false;
														Tour.fotoPfade = "";
														Tour.fotoLegenden = "";

													}
												if (gpsFelder[0].equals("TRK"))
													{
														segment++;
														if (segment < 100)
															if (!"0123456789".contains(gpsFelder[1]))
																{
																// Segmente ohne numerischen Namen werden ab 100 nummeriert
																	segment = 100;
																}
													}
												if (gpsFelder[0].equals("TRK"))
													{
														for (String gpsD : gpsFelder)
															{
																if (gpsD.length() >= 8)
																	{
																		Ko2 PointKo = new Ko2(0, 0, segment);
																		PointKo.UncompressKoordinate(gpsD);
																		Tour.TourTrack.add(PointKo);
																	}
															}
													}
											}
									}
							}

						RoutingTrackId = Tour.TrackId;
						globalRef.TourenDetails.put(Tour.TrackId, Tour);
						
						bitteWarten.stoppMeldung();
						Message message = new Message();
						message.arg1 = 10;
						handler.sendMessageDelayed(message, 10);
					}
			}

		public void internetFail(String key)
			{
				if (key.equals("NetworkSucheWegXxx"))
					{
						bitteWarten.stoppMeldung();
						Message message = new Message();
						message.arg1 = 5;
						handler.sendMessageDelayed(message, 10);
					}
			}

		public class SpinRoutingPoisAdapter
			{
				String	id		= "";
				public String titel				= "";
				Ko2		Posi	= new Ko2();

				public SpinRoutingPoisAdapter(String Id, String Titel, double X, double Y)
					{
						id = Id;
						titel = Titel;
						Posi.X = X;
						Posi.Y = Y;
					}

				@Override
				public String toString()
					{
						return titel;
					}
			}
	}
