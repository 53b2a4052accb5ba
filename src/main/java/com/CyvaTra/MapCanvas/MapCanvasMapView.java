/*
 * Renders a rotatable, scalable map into an off-screen square bitmap and copies it, centred, onto
 * the view. Callers set the wanted centre and angle through RequestNewMapCenter or the mapRefresh
 * methods, which raise NewMapCenterRequested; setNewMapCenter then posts an invalidate. onDraw
 * repaints the bitmap only when that flag is set and no drag or zoom gesture is running: first the
 * grid of KachelFactory bitmaps with up to six overlays, then the active log, a single tour track
 * and the goto line. The zoom methods step bildschirmSkalierung and switch KartenZoomLevel when it
 * leaves its range, then refresh the scale bar and overlay visibility. State is shared with the
 * rest of the app through globalRef, and setPoiView must run before any refresh, because
 * setNewMapCenter lays out poiView.
 */
package com.CyvaTra.MapCanvas;

import Helpers.Alerts;
import Helpers.Colors;
import Helpers.Constants;

import Records.GlobalRef;
import Records.TourDetailRecord2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Kachel;
import com.CyvaTra.Ko;
import com.CyvaTra.Ko2;
import com.CyvaTra.MapInfo;
import com.CyvaTra.OverInfo;
import com.CyvaTra.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MapCanvasMapView extends View
{
    /**
     * Map description for the current type and zoom level; GetMapInfo refills it in place, and its
     * KachelBreite, MaxPixX/MaxPixY, Layer and Massstab drive drawing, the range check and zoom
     * stepping.
     */
    public MapInfo AktuelleKarte;

    /**
     * One overlay per layer; onDraw draws an overlay only while its MitAktuellerKarteSichtbar is
     * true, and massstabRefresh recomputes that flag after each map or zoom change.
     */
    public OverInfo OverHikeAppCH;
    public OverInfo OverMtbAppCH;
    public OverInfo OverVeloAppCH;
    public OverInfo OverSkiAppCH;
    public OverInfo OverSteepCH;
    public OverInfo OverWildAppCH;

    //
    // CanvasLatLongMitteWunsch ist die gewünschte Kartenmitte in Lat/Long; Z ist der Drehwinkel der Karte
    //
    public Ko CanvasLatLongMitteWunsch = new Ko();

    //
    // CanvasPixMitte ist die in Pixel umgerechnete Kartenmitte, wird im onDraw berechnet
    //
    public Ko CanvasPixMitte = new Ko();

    /**
     * Extra magnification on top of globalRef.KartenScale; the zoom methods move it in 0.25 steps
     * and reset it to 1 when a new map level is loaded.
     */
    public float bildschirmSkalierung = 1.0F;

    /**
     * Requested map level; after each GetMapInfo call it is overwritten with AktuelleKarte.Layer,
     * so it always matches a level the map actually has.
     */
    public int KartenZoomLevel = 15;
    public String KartenTyp = "";

    public float GpsPositionAccuracy = 0;
    public float GpsPositionBearing = 0;

    /**
     * Stored by the refresh methods; nothing in this class reads it back.
     */
    public boolean CanvasLatLongMitteWunschAnimiert = false;
    /**
     * Redraw request consumed by onDraw; without it onDraw only copies the existing bitmap to the
     * screen.
     */
    public boolean NewMapCenterRequested = false;


    /**
     * Measured size; ViewRadius is half the diagonal, so the bitmap of side 2*ViewRadius still
     * covers the whole view at any rotation angle.
     */
    public int ViewWidth;
    public int ViewHeight;
    public int ViewRadius;
    /**
     * Height of the last allocation; a change of height triggers a new bitmap in onMeasure.
     */
    private int lastViewHeight = 0;
    /**
     * Off-screen render target of side 2*ViewRadius in RGB_565; onDraw renders into it and then
     * copies it onto the view canvas.
     */
    Bitmap mapCanvasBitmap;

    /**
     * Offsets and rectangle reused on every frame, so that copying the bitmap allocates nothing.
     */
    private float xShiftF = 0f;
    private float yShiftF = 0f;
    private int xShiftI = 0;
    private int yShiftI = 0;

    private RectF rec2 = new RectF(0, 0, 0, 0);

    /**
     * Set once the centre was reported outside the map; while true, onDraw skips the range check,
     * so the alert is not shown again on every frame. setNewMapType clears it.
     */
    boolean MeldungKeineKarteGezeigt = false;

    KachelFactory kachelFactory;
    MapCanvasPoiView poiView;

    GlobalRef globalRef;

    Paint activeLogPainter;
    Paint singleTrackPainter;
    Paint gotoPainter;

    /**
     * Working state of activeLogPainter and singleTrackPainter, kept as fields and reused on each
     * call; LastPoint holds the previous track point for the visibility test.
     */
    int StartPointer = 0;
    int EndPointer = 0;
    Ko trackPoint = new Ko();
    boolean newSegment = false;
    int counter = 0;
    Ko LastPoint = new Ko();
    Ko ScreenMin = new Ko();
    Ko ScreenMax = new Ko();

    final int randSpazigPix = 150; //Pixel Rand für Tracks ausserhalb des sichtbaren Bereichs
    Ko nextScreenPoint = new Ko();

    /**
     * Colour key of the current path in singleTrackPainter; -1 means the next visible point must
     * start a new path.
     */
    int lastZ = -1;
    
    /**
     * Set from outside during gestures; while either flag is true, onDraw does not re-render and
     * only copies the existing bitmap.
     */
    public boolean DragInProgress = false;
    public boolean ZoomInProgress = false;

    Ko startScreenPoint = new Ko();
    Ko endScreenPoint = new Ko();

    /**
     * Cached lazily from globalRef.mapCanvas the first time refreshGoto has data fields to fill.
     */
    MapCanvasDatenfelder datenfelder = null;
    Boolean PoiRefreshRequested = false;

    /**
     * All three constructors run the same initMapView setup after the View superclass constructor.
     */
    public MapCanvasMapView(Context context)
    {
        super(context);
        initMapView();
    }

    public MapCanvasMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initMapView();
    }

    public MapCanvasMapView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        initMapView();
    }

    /**
     * Restores the last map type and zoom level from globalRef, builds the map info and tile
     * factory, and prepares the overlays and paints. AktuelleKarte must exist before
     * sizeMaxKacheln, because that method reads its KachelBreite.
     */
    protected void initMapView()
    {
        globalRef = CyvaTra.getInstance().globalRef;
        setFocusable(true);

        KartenTyp = globalRef.LastMapType;
        KartenZoomLevel = globalRef.LastZoomLevel;
        AktuelleKarte = new MapInfo();
        AktuelleKarte.GetMapInfo(KartenTyp, KartenZoomLevel);

        kachelFactory = new KachelFactory();
        sizeMaxKacheln();

        // Each overlay's visibility is computed against the initial map together with the matching
        // user switch from globalRef.
        OverHikeAppCH = new OverInfo("HikeApp_CH");
        OverHikeAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.HikeAppCh);

        OverMtbAppCH = new OverInfo("MtbApp_CH");
        OverMtbAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.MtbAppCh);

        OverVeloAppCH = new OverInfo("VeloApp_CH");
        OverVeloAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.VeloAppCh);

        OverSkiAppCH = new OverInfo("SkiApp_CH");
        OverSkiAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.SkiAppCh);

        OverSteepCH = new OverInfo("Steep_CH");
        OverSteepCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.SteepCh);

        OverWildAppCH = new OverInfo("WildApp_CH");
        OverWildAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.WildAppCh);

        activeLogPainter = new Paint();
        activeLogPainter.setAntiAlias(true);
        activeLogPainter.setStyle(Paint.Style.STROKE);

        singleTrackPainter = new Paint();
        singleTrackPainter.setAntiAlias(true);
        singleTrackPainter.setStyle(Paint.Style.STROKE);

        gotoPainter = new Paint();
        gotoPainter.setAntiAlias(true);
        gotoPainter.setStyle(Paint.Style.STROKE);
        
        // Dash pattern of 2 px drawn and 2 px skipped, starting 1 px into the pattern, for the
        // goto line only.
        DashPathEffect dashPath = new DashPathEffect(new float[]{2, 2}, 1);
        gotoPainter.setPathEffect(dashPath);

        // Sets the shared globalRef.KartenScale, which onDraw combines with bildschirmSkalierung.
        setKartenScale();
    }

    /**
     * Both dimensions go through measure. The bitmap is sized from the diagonal: for a 1080x1920
     * view, ViewRadius is sqrt(540*540 + 960*960), about 1101, which gives a 2202x2202 bitmap.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int measuredWidth = measure(widthMeasureSpec);
        int measuredHeight = measure(heightMeasureSpec);
        ViewWidth = measuredWidth;
        ViewHeight = measuredHeight;
        ViewRadius =  (int) Math.sqrt((measuredHeight / 2) * (measuredHeight / 2) + (measuredWidth / 2) * (measuredWidth / 2));

        setMeasuredDimension(measuredWidth, measuredHeight);

        // First allocation, so that recycle below always has a bitmap to act on.
        if (mapCanvasBitmap == null)
        {
            mapCanvasBitmap = Bitmap.createBitmap(ViewRadius * 2, ViewRadius * 2, Bitmap.Config.RGB_565);
        }

        // Reallocation depends on height alone. Because lastViewHeight starts at 0, the first
        // measure with a non-zero height also enters here and triggers the initial full refresh.
        if (lastViewHeight != ViewHeight)
        {
            mapCanvasBitmap.recycle();
            mapCanvasBitmap = Bitmap.createBitmap(ViewRadius * 2, ViewRadius * 2, Bitmap.Config.RGB_565);
            lastViewHeight = ViewHeight;
            mapRefreshBrutForce();
        }
    }

    /**
     * With KarteSkalieren2 set, tiles are drawn at the display density, for example 2.0, where
     * each tile pixel covers two screen pixels per axis. A density of 0 falls back to 1 so that
     * the canvas scale never collapses.
     */
    public void setKartenScale()
    {
        globalRef.KartenScale = 1.0f;
        if (globalRef.KarteSkalieren2)
        {
            globalRef.KartenScale = this.getContext().getResources().getDisplayMetrics().density;
            if (globalRef.KartenScale == 0)
            {
                globalRef.KartenScale = 1.0f;
            }
        }
    }

    /**
     * setNewMapCenter only posts an invalidate. Unless a redraw was also requested, onDraw just
     * copies the old bitmap; during a zoom gesture that copy is stretched by the new factor.
     */
    public void scaleView(float scale)
    {
        bildschirmSkalierung = scale; //Die Skalierung wird einzig und allein direkt auf das View angewendet
        setNewMapCenter();
    }

    /**
     * Takes the spec size for both EXACTLY and AT_MOST, and a fixed 200 px when the parent leaves
     * the size unspecified.
     */
    private int measure(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.UNSPECIFIED)
        {
            result = 200;
        }
        else
        {
            result = specSize;
        }
        return result;
    }

    /**
     * Renders only when a redraw was requested and no gesture is running, then always copies the
     * bitmap to the view, so frames during gestures stay cheap.
     */
    @Override protected void onDraw(Canvas viewCanvas)
    {
        if (!DragInProgress && !ZoomInProgress)
        {
            if (NewMapCenterRequested)
            {
                // The flag is cleared before rendering, so a request that arrives while this frame
                // is being drawn is taken by the next onDraw.
                NewMapCenterRequested = false;

                Canvas canvas = new Canvas(mapCanvasBitmap);

                // White background; any grid cell whose tile fails to draw stays white.
                canvas.drawARGB(255, 255, 255, 255);

                // Rotates by 360 - Z around the bitmap centre (ViewRadius, ViewRadius), where the
                // map centre is later placed. Z = 30 gives 330°, which turns the map 30°
                // counter-clockwise.
                if (CanvasLatLongMitteWunsch.Z != 0)
                {
                    canvas.rotate((360 - CanvasLatLongMitteWunsch.Z), ViewRadius, ViewRadius);
                }

                // Scales around the same pivot, so the map centre stays fixed while the
                // surroundings grow or shrink.
                if ((globalRef.KartenScale * bildschirmSkalierung) != 1)
                {
                    canvas.scale(globalRef.KartenScale * bildschirmSkalierung, globalRef.KartenScale * bildschirmSkalierung, ViewRadius, ViewRadius);
                }

                Ko KachelLocPos = new Ko();
                Kachel KachelNr = new Kachel();
                Bitmap KachelBitmap;

                //
                // Hier wird die MapCenterPosition von Latitude und Longitude in Pixel-Position umgerechnet
                //
                CanvasPixMitte.CalcLlToPix(CanvasLatLongMitteWunsch.X, CanvasLatLongMitteWunsch.Y, AktuelleKarte);
                CanvasPixMitte.Z = CanvasLatLongMitteWunsch.Z;

                // The range check runs only while no "no map here" alert is pending.
                if (!MeldungKeineKarteGezeigt)
                {
                    istCenterAufAktuellerKarte();
                }

                //
                // Der gesamte sichtbare Kreis um die Mitte wird in Kachelbreiten-Schritten abgetastet;
                // gezeichnet wird auf das bereits gedrehte und skalierte Canvas
                //
                int RadiusScaled = (int) (ViewRadius / (globalRef.KartenScale * bildschirmSkalierung));
                // Samples the area in steps of one tile width. The extra KachelBreite on the upper
                // bound covers the partly visible tile at the far edge. RadiusScaled is the radius
                // in map pixels: ViewRadius 1101 at a total scale of 2 gives 550, so fewer tiles
                // are loaded when zoomed in.
                for (double iX = CanvasPixMitte.X - RadiusScaled; iX <= CanvasPixMitte.X + RadiusScaled + AktuelleKarte.KachelBreite; iX += AktuelleKarte.KachelBreite)
                {
                    for (double iY = CanvasPixMitte.Y - RadiusScaled; iY <= CanvasPixMitte.Y + RadiusScaled + AktuelleKarte.KachelBreite; iY += AktuelleKarte.KachelBreite)
                    {
                        // Converts the sample point into tile numbers in KachelNr, plus the
                        // XOffset/YOffset used below to position the bitmap.
                        KachelNr.PixToKachelNummer(iX, iY, AktuelleKarte.KachelBreite);

                        // The view is passed as the last argument to the factory load.
                        KachelBitmap = kachelFactory.loadKachelBitmap(KachelNr.X, KachelNr.Y, AktuelleKarte, this);

                        //
                        // KachelLocPos ist die Position der Kachel auf dem Canvas in Pixel
                        //
                        KachelLocPos.X = iX - (CanvasPixMitte.X - ViewRadius) - KachelNr.XOffset;
                        // Canvas position is the map pixel minus (centre - ViewRadius), which puts
                        // the map centre at the bitmap centre; subtracting the offset from
                        // PixToKachelNummer gives where this tile's bitmap starts.
                        KachelLocPos.Y = iY - (CanvasPixMitte.Y - ViewRadius) - KachelNr.YOffset;

                        // The source rectangle is null, so the whole tile bitmap is stretched into
                        // one KachelBreite square; overlays reuse the same square so they line up
                        // with the base tile.
                        RectF recDest = new RectF((int) KachelLocPos.X, (int) KachelLocPos.Y, (int) KachelLocPos.X + AktuelleKarte.KachelBreite, (int) KachelLocPos.Y + AktuelleKarte.KachelBreite);

                        try
                        {
                            // Any exception while drawing this bitmap is swallowed, so that cell
                            // stays white and the remaining tiles and overlays still draw.
                            canvas.drawBitmap(KachelBitmap, null, recDest, null);
                        }
                        catch (Exception ex2)
                        {
                        }

                        //
                        // OVERLAYS
                        //
                        if (OverHikeAppCH.MitAktuellerKarteSichtbar)
                        {
                            // Overlays are drawn after the base tile in fixed order, so later
                            // overlays paint over earlier ones within the same square.
                            Bitmap HikeAppCHBitmap = OverHikeAppCH.loadKachelBitmap(KachelNr.X, KachelNr.Y, AktuelleKarte, this);
                            try
                            {
                                canvas.drawBitmap(HikeAppCHBitmap, null, recDest, null);
                            }
                            catch (Exception ex2)
                            {
                            }
                        }

                        if (OverMtbAppCH.MitAktuellerKarteSichtbar)
                        {
                            Bitmap MtbAppCHBitmap = OverMtbAppCH.loadKachelBitmap(KachelNr.X, KachelNr.Y, AktuelleKarte, this);
                            try
                            {
                                canvas.drawBitmap(MtbAppCHBitmap, null, recDest, null);
                            }
                            catch (Exception ex2)
                            {
                            }
                        }

                        if (OverVeloAppCH.MitAktuellerKarteSichtbar)
                        {
                            Bitmap VeloAppCHBitmap = OverVeloAppCH.loadKachelBitmap(KachelNr.X, KachelNr.Y, AktuelleKarte, this);
                            try
                            {
                                canvas.drawBitmap(VeloAppCHBitmap, null, recDest, null);
                            }
                            catch (Exception ex2)
                            {
                            }
                        }

                        if (OverSkiAppCH.MitAktuellerKarteSichtbar)
                        {
                            Bitmap SkiAppCHBitmap = OverSkiAppCH.loadKachelBitmap(KachelNr.X, KachelNr.Y, AktuelleKarte, this);
                            try
                            {
                                canvas.drawBitmap(SkiAppCHBitmap, null, recDest, null);
                            }
                            catch (Exception ex2)
                            {
                            }
                        }

                        if (OverSteepCH.MitAktuellerKarteSichtbar)
                        {
                            Bitmap SteepCHBitmap = OverSteepCH.loadKachelBitmap(KachelNr.X, KachelNr.Y, AktuelleKarte, this);
                            try
                            {
                                canvas.drawBitmap(SteepCHBitmap, null, recDest, null);
                            }
                            catch (Exception ex2)
                            {
                            }
                        }

                        if (OverWildAppCH.MitAktuellerKarteSichtbar)
                        {
                            Bitmap WebAppCHBitmap = OverWildAppCH.loadKachelBitmap(KachelNr.X, KachelNr.Y, AktuelleKarte, this);
                            try
                            {
                                canvas.drawBitmap(WebAppCHBitmap, null, recDest, null);
                            }
                            catch (Exception ex2)
                            {
                            }
                        }
                    }
                }

                //
                // Auf die fertig gezeichneten Kacheln werden nun noch die Tracks und die Goto-Linie gemalt
                //

                //
                // Active Track
                //                   
                if ((globalRef.mapCanvas.ActiveLog.size() > 0) && (globalRef.mapCanvas.ActiveLogSegmente.length() > 0))
                {
                    activeLogPainter(canvas);
                }

                //
                // Single Track
                //
                if (globalRef.mapCanvas.SingleTrackId.length() > 0)
                {
                    singleTrackPainter(canvas);
                }

                //
                // Goto Linie
                //
                if (globalRef.mapCanvas.gotoEingeschaltet)
                {
                    refreshGoto(canvas);
                }
            }
        }

        // During a zoom gesture the bitmap is stretched by bildschirmSkalierung around the view
        // centre without loading tiles; the float offsets keep the preview smooth.
        if (ZoomInProgress)
        {
            xShiftF = ViewWidth / 2f - ViewRadius * bildschirmSkalierung;
            yShiftF = ViewHeight / 2f - ViewRadius * bildschirmSkalierung;
            rec2.set(xShiftF, yShiftF, ViewRadius * 2 * bildschirmSkalierung + xShiftF, ViewRadius * 2 * bildschirmSkalierung + yShiftF);
            viewCanvas.drawBitmap(mapCanvasBitmap, null, rec2, null);
        }
        else
        {
            // Centres the bitmap on the view. For 1080x1920 with ViewRadius 1101, the offsets are
            // -561 and -141, so the parts of the bitmap outside the view fall off-screen.
            xShiftI = ViewWidth / 2 - ViewRadius;
            yShiftI = ViewHeight / 2 - ViewRadius;
            rec2.set(xShiftI, yShiftI, ViewRadius * 2 + xShiftI, ViewRadius * 2 + yShiftI);
            viewCanvas.drawBitmap(mapCanvasBitmap, null, rec2, null);
        }
    }

    /**
     * Draws the dashed line from the start point to the goto target and fills the goto data
     * fields. If either point object is gone, it alerts the user and stops goto instead.
     */
    void refreshGoto(Canvas canvas)
    {
        if ((globalRef.mapCanvas.gotoStartPoi == null) || (globalRef.mapCanvas.gotoEndPoi == null))
        {
            Alerts.Ok(R.string.sz_Goto_nicht_mehr_moeglich_, R.string.sz_Es_wurde_entweder_der_Start__oder_Endpunkt_geloesc, getContext());
            globalRef.mapCanvas.stopGoto(false);
        }
        else
        {
            // An end point of (0, 0) counts as not set; nothing is drawn or computed.
            if ((globalRef.mapCanvas.gotoEndPoi.X != 0) || (globalRef.mapCanvas.gotoEndPoi.Y != 0))
            {
                // Nur mit gesetztem Endpunkt wird eine Linie gemalt
                Ko A = new Ko(globalRef.mapCanvas.gotoStartPoi.X, globalRef.mapCanvas.gotoStartPoi.Y);
                Ko B = new Ko(globalRef.mapCanvas.gotoEndPoi.X, globalRef.mapCanvas.gotoEndPoi.Y);

                // A start of (0, 0) means no GPS fix yet. The line then starts at the bitmap
                // centre, and distance and bearing are measured from the map centre.
                if ((globalRef.mapCanvas.gotoStartPoi.X == 0) && (globalRef.mapCanvas.gotoStartPoi.Y == 0))
                {
                    //Wenn noch kein GpsSignal vorliegt, wird als Startposition Kartenmitte genommen;
                    startScreenPoint.X = ViewRadius;
                    startScreenPoint.Y = ViewRadius;

                    A.X = CanvasLatLongMitteWunsch.X; //Ohne GPS Daten wird die Kartenmitte fuer die Berechnung genommen
                    A.Y = CanvasLatLongMitteWunsch.Y;
                }
                else
                {
                    //aktuelle Gps position, NICHT xScreenMitte!
                    startScreenPoint.CalcLlToPix(globalRef.mapCanvas.gotoStartPoi.X, globalRef.mapCanvas.gotoStartPoi.Y, AktuelleKarte);
                    // Converts map pixels to bitmap pixels in the same way as the tile positions
                    // in onDraw.
                    startScreenPoint.X = startScreenPoint.X - (CanvasPixMitte.X - ViewRadius); //Screenpoint rechnen!
                    startScreenPoint.Y = startScreenPoint.Y - (CanvasPixMitte.Y - ViewRadius); //Screenpoint rechnen!
                }

                //***********************************
                //* GOTO DATENFELDER INFORMATIONEN  *
                //***********************************
                if (globalRef.DatenFelderAnzahl > 0)
                {
                    if (datenfelder == null)
                    {
                        datenfelder = globalRef.mapCanvas.datenfelder;
                    }

                    // Slot 11 receives the distance in km, slot 12 the bearing in degrees from A
                    // to B, and slot 13 the direction text for that bearing.
                    double dataGotoStrecke = A.DistanceTo(B);
                    datenfelder.preSetValue(11, datenfelder.getKmDoubleValue(dataGotoStrecke / 1000));

                    int winkelGrad = Ko.ZweiPWinkelVeranderung(A, B);

                    datenfelder.preSetValue(12, String.format("%d", winkelGrad));
                    datenfelder.preSetValue(13, Constants.RichtungZuWinkel(winkelGrad));

                    //************************************
                    //* GOTO ZEIT UND ANKUNFT BERECHNEN *
                    //*************************************
                    if (globalRef.mapCanvas.dataGotoStreckeZeitLastForecast == 0)
                    {
                        //Start der Berechungen
                        globalRef.mapCanvas.dataGotoStreckeZeitLastForecast = Constants.secSeit1970();
                        globalRef.mapCanvas.dataGotoStreckeLastForecast = dataGotoStrecke;
                    }
                    else
                    {
                        //
                        // Nur alle 60 sek forcasts machen...
                        //
                        long lastCalcDiff = Constants.secSeit1970() - globalRef.mapCanvas.dataGotoStreckeZeitLastForecast;
                        double streckeDiff = globalRef.mapCanvas.dataGotoStreckeLastForecast - dataGotoStrecke;
                        // The speed is re-estimated only after more than 60 s and a changed
                        // distance. Example: 600 m less after 120 s gives 5 m/s; the reference
                        // time and distance then move to now.
                        if ((lastCalcDiff > 60) && (streckeDiff != 0))
                        {
                            globalRef.mapCanvas.dataGotoMeterProSekunde = Math.abs(streckeDiff) / lastCalcDiff;
                            globalRef.mapCanvas.dataGotoStreckeZeitLastForecast = Constants.secSeit1970();
                            globalRef.mapCanvas.dataGotoStreckeLastForecast = dataGotoStrecke;
                        }

                        //
                        // Geschwindigkeiten nur bis 180kmh zulassen
                        //
                        if ((globalRef.mapCanvas.dataGotoMeterProSekunde <= 0.1) || (globalRef.mapCanvas.dataGotoMeterProSekunde >= 50))
                        {
                            //Standard anahme: 4 kmh
                            globalRef.mapCanvas.dataGotoMeterProSekunde = 1.1110;
                        }

                        // The remaining time is distance divided by speed: 2000 m at 1.111 m/s
                        // gives about 1800 s. Slot 15 shows the arrival time of day as HH:mm, here
                        // now plus 30 minutes.
                        int sekundenForecast = (int)(dataGotoStrecke/globalRef.mapCanvas.dataGotoMeterProSekunde);
                        datenfelder.preSetValue(14, datenfelder.getZeitValue(sekundenForecast));
                        
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.SECOND, sekundenForecast);
                        
                        Date dateNow = cal.getTime();
                        DateFormat formatter = new SimpleDateFormat("HH:mm");

                        datenfelder.preSetValue(15, formatter.format(dateNow));
                    }
                }

                endScreenPoint.CalcLlToPix(globalRef.mapCanvas.gotoEndPoi.X, globalRef.mapCanvas.gotoEndPoi.Y, AktuelleKarte);
                endScreenPoint.X = endScreenPoint.X - (CanvasPixMitte.X - ViewRadius);
                endScreenPoint.Y = endScreenPoint.Y - (CanvasPixMitte.Y - ViewRadius);

                // The goto line is one pixel wider than the tracks and uses the TrackColorVariante
                // colour.
                gotoPainter.setColor(Colors.getColor(globalRef.TrackColorVariante));
                gotoPainter.setStrokeWidth(globalRef.TrackLinienDicke + 1);

                Path path = new Path();

                path.moveTo((float) startScreenPoint.X, (float) startScreenPoint.Y);
                path.lineTo((float) endScreenPoint.X, (float) endScreenPoint.Y);

                canvas.drawPath(path, gotoPainter);
            }
        }
    }

    /**
     * Draws the recorded log. ActiveLogSegmente is a ';'-separated list of "start-end" index
     * ranges into ActiveLog; each range is drawn as its own path, and points far outside the view
     * are skipped.
     */
    void activeLogPainter(Canvas canvas)
    {
        LastPoint.X = 0;
        LastPoint.Y = 0;

        // Converts a square of ViewRadius plus the 150 px margin around the centre back to
        // coordinates. Min takes the larger pixel Y and Max the smaller one, so the pair forms the
        // box that PointInRange tests against.
        ScreenMin.CalcPixToLl(CanvasPixMitte.X - ViewRadius - randSpazigPix, CanvasPixMitte.Y + ViewRadius + randSpazigPix, AktuelleKarte);
        ScreenMax.CalcPixToLl(CanvasPixMitte.X + ViewRadius + randSpazigPix, CanvasPixMitte.Y - ViewRadius - randSpazigPix, AktuelleKarte);

        String[] Segmente = TextUtils.split(globalRef.mapCanvas.ActiveLogSegmente, ";");

        Path path = new Path();

        for (String Segment : Segmente)
        {
            if (Segment.length() > 0)
            {
                // A missing or empty end, or an end of 0, means "to the end of the log". With 200
                // points, "0-120;150-" draws [0,120) and [150,200).
                String[] SegmentStartEnde = TextUtils.split(Segment, "-");
                StartPointer = Constants.tryParseInt(SegmentStartEnde[0]);
                if (SegmentStartEnde.length > 1)
                {
                    if (SegmentStartEnde[1].length() > 0)
                    {
                        EndPointer = Constants.tryParseInt(SegmentStartEnde[1]);
                    }
                    else
                    {
                        EndPointer = globalRef.mapCanvas.ActiveLog.size();
                    }
                }
                else
                {
                    EndPointer = globalRef.mapCanvas.ActiveLog.size();
                }

                // Sicherheitskontrolle
                if (EndPointer == 0)
                {
                    EndPointer = globalRef.mapCanvas.ActiveLog.size();
                }                    

                // Ranges that are empty, reversed or beyond the log size are skipped whole.
                if ((StartPointer < globalRef.mapCanvas.ActiveLog.size()) && (EndPointer <= globalRef.mapCanvas.ActiveLog.size()) && (StartPointer < EndPointer))
                {
                    newSegment = true;
                    for (counter = StartPointer; counter < EndPointer; counter++)
                    {
                        trackPoint = globalRef.mapCanvas.ActiveLog.get(counter);

                        // A point is drawn if it or the previous point lies in the box, so a line
                        // that leaves the box still reaches its first point outside it.
                        if ((trackPoint.PointInRange(ScreenMin, ScreenMax)) || (LastPoint.PointInRange(ScreenMin, ScreenMax)))
                        {
                            nextScreenPoint.Z = trackPoint.Z;
                            nextScreenPoint.CalcLlToPix(trackPoint.X, trackPoint.Y, AktuelleKarte);
                            nextScreenPoint.X = nextScreenPoint.X - (CanvasPixMitte.X - ViewRadius);
                            nextScreenPoint.Y = nextScreenPoint.Y - (CanvasPixMitte.Y - ViewRadius);

                            // The first drawn point of a segment, or after a gap, flushes the path
                            // so far and starts a new one with moveTo, so separate segments are
                            // never joined.
                            if (newSegment)
                            {
                                newSegment = false;
                                if (!path.isEmpty())
                                {
                                    canvas.drawPath(path, activeLogPainter);
                                    path.reset();
                                }
                                activeLogPainter.setColor(Colors.getColor(globalRef.TrackColorActiveLog));
                                activeLogPainter.setStrokeWidth(globalRef.TrackLinienDicke);
                                path.moveTo((float) nextScreenPoint.X, (float) nextScreenPoint.Y);
                            }
                            else
                            {
                                path.lineTo((float) nextScreenPoint.X, (float) nextScreenPoint.Y);
                            }
                        }
                        else
                        {
                            newSegment = true; //Ausserhalb des Bereichs: naechster sichtbarer Punkt beginnt neuen Pfad
                        }
                        // LastPoint is not reset between segments; it always holds the point just
                        // before the current one in log order.
                        LastPoint.CopyFrom(trackPoint);
                    }
                }
            }
        }
        if (!path.isEmpty())
        {
            canvas.drawPath(path, activeLogPainter);
        }
    }

    /**
     * Draws the tour chosen by SingleTrackId. The Z of each point picks its colour, and each
     * change of Z flushes the current path and starts a new one in the new colour.
     */
    void singleTrackPainter(Canvas canvas)
    {
        TourDetailRecord2 singleTrack = globalRef.TourenDetails.get(globalRef.mapCanvas.SingleTrackId);

        lastZ = -1;
        LastPoint.X = 0;
        LastPoint.Y = 0;

        ScreenMin.CalcPixToLl(CanvasPixMitte.X - ViewRadius - randSpazigPix, CanvasPixMitte.Y + ViewRadius + randSpazigPix, AktuelleKarte);
        ScreenMax.CalcPixToLl(CanvasPixMitte.X + ViewRadius + randSpazigPix, CanvasPixMitte.Y - ViewRadius - randSpazigPix, AktuelleKarte);

        Path path = new Path();

        for (Ko2 trackPoint : singleTrack.TourTrack)
        {
            if ((trackPoint.PointInRange(ScreenMin, ScreenMax)) || (LastPoint.PointInRange(ScreenMin, ScreenMax)))
            {
                nextScreenPoint.Z = trackPoint.Z;
                nextScreenPoint.CalcLlToPix(trackPoint.X, trackPoint.Y, AktuelleKarte);
                nextScreenPoint.X = nextScreenPoint.X - (CanvasPixMitte.X - ViewRadius);
                nextScreenPoint.Y = nextScreenPoint.Y - (CanvasPixMitte.Y - ViewRadius);

                // A change of Z, or lastZ of -1 after a gap or at the start, begins a new path at
                // this point.
                if (lastZ != nextScreenPoint.Z)
                {
                    if (!path.isEmpty())
                    {
                        canvas.drawPath(path, singleTrackPainter);
                        path.reset();
                    }

                    singleTrackPainter.setColor(Colors.getTrackAutoColorForArtNr(nextScreenPoint.Z));
                    singleTrackPainter.setStrokeWidth(globalRef.TrackLinienDicke);
                    path.moveTo((float) nextScreenPoint.X, (float) nextScreenPoint.Y);
                }
                else
                {
                    path.lineTo((float) nextScreenPoint.X, (float) nextScreenPoint.Y);
                }

                lastZ = nextScreenPoint.Z;
            }
            else
            {
                lastZ = -1; //Ausserhalb des Bereichs: naechster sichtbarer Punkt beginnt neuen Pfad
            }

            LastPoint.CopyFrom(trackPoint);
        }
        if (!path.isEmpty())
        {
            canvas.drawPath(path, singleTrackPainter);
        }
    }

    /**
     * Only raises the redraw flag; the bitmap is repainted on the next onDraw that some other call
     * triggers.
     */
    public void mapRefresh(boolean Animiert)
    {
        CanvasLatLongMitteWunschAnimiert = Animiert;
        NewMapCenterRequested = true;
    }

    /**
     * Raises the flag and posts an invalidate at once, provided a centre is set.
     */
    public void mapRefreshBrutForce()
    {
        NewMapCenterRequested = true;
        setNewMapCenter();
    }

    public void mapRefreshMitTrackZeichnen(boolean Animiert)
    {
        mapRefresh(Animiert);
    }


    /**
     * Stores a new wanted centre. The angle is used only when the map follows the direction of
     * travel; otherwise the map keeps an angle of 0.
     */
    public void RequestNewMapCenter(double X, double Y, double Winkel, boolean BrutForce, boolean Animiert)
    {
        double winkelGemassKartenEinstellung;
        if(globalRef.KarteBewegungsrichtung)
        {
            winkelGemassKartenEinstellung = Winkel;
        }
        else
        {
            winkelGemassKartenEinstellung = 0;
        }


        // The flag is raised only on a real change. The angle is stored truncated to int, for
        // example 45.7 becomes 45.
        if ((X != CanvasLatLongMitteWunsch.X) || (Y != CanvasLatLongMitteWunsch.Y || (winkelGemassKartenEinstellung != CanvasLatLongMitteWunsch.Z)))
        {
            NewMapCenterRequested = true;
            CanvasLatLongMitteWunsch.X = X;
            CanvasLatLongMitteWunsch.Y = Y;
            CanvasLatLongMitteWunsch.Z = (int)winkelGemassKartenEinstellung;
            CanvasLatLongMitteWunschAnimiert = Animiert;
        }

        // Even without a change, BrutForce posts an invalidate; onDraw then only copies the
        // unchanged bitmap.
        if (BrutForce)
        {
            setNewMapCenter();
        }
    }

    /**
     * Does nothing while the centre is still (0, 0), meaning no position yet.
     */
    public void setNewMapCenter()
    {
        if ((CanvasLatLongMitteWunsch.X != 0) || (CanvasLatLongMitteWunsch.Y != 0))
        {
            // A view moved away from its origin, with a left edge other than 0, is laid out at (0,
            // 0) again, and the POI view likewise, before the new frame is drawn.
            if (getLeft() != 0)
            {
                layout(0, 0, ViewWidth, ViewHeight);
            }
            if (poiView.getLeft() != 0)
            {
                poiView.layout(0, 0, poiView.ViewWidth, poiView.ViewHeight);
            }
            // Stores the centre in globalRef.LastPosi.
            globalRef.LastPosi.X = CanvasLatLongMitteWunsch.X;
            globalRef.LastPosi.Y = CanvasLatLongMitteWunsch.Y;

            postInvalidate(); //postInvalidate kann auch aus einem anderen Thread gerufen werden
        }
    }

    /**
     * Same stepping as zoomInPressed but without refresh or scale-bar update; the caller must
     * trigger those.
     */
    public void zoomInPressedOhneRefresh()
    {
        bildschirmSkalierung = bildschirmSkalierung + (float) 0.25;
        if ((bildschirmSkalierung > 2) || (!globalRef.ZoomInStufen))
        {
            if (bildschirmSkalierung != 1)
            {
                //Naechste Kartenebene anwaehlen
                KartenZoomLevel++;
                AktuelleKarte.GetMapInfo(KartenTyp, KartenZoomLevel);
                if (AktuelleKarte.Layer == KartenZoomLevel)
                {
                    bildschirmSkalierung = 1;
                }
                else
                {
                    KartenZoomLevel = AktuelleKarte.Layer;
                }
            }
        }
    }

    /**
     * Adds 0.25 magnification. Past 2, or at once when ZoomInStufen is off, it moves to the next
     * level: from 2.0 to 2.25 switches level 15 to 16 with the scale reset to 1. If no deeper
     * level exists, Layer stays 15 and the 2.25 magnification remains.
     */
    public void zoomInPressed()
    {
        bildschirmSkalierung = bildschirmSkalierung + (float) 0.25;
        if ((bildschirmSkalierung > 2) || (!globalRef.ZoomInStufen))
        {
            // Skips the level switch when the step just lands on 1, for example from 0.75.
            if (bildschirmSkalierung != 1)
            {
                //Naechste Kartenebene anwaehlen
                KartenZoomLevel++;
                AktuelleKarte.GetMapInfo(KartenTyp, KartenZoomLevel);
                if (AktuelleKarte.Layer == KartenZoomLevel)
                {
                    bildschirmSkalierung = 1;
                }
                else
                {
                    KartenZoomLevel = AktuelleKarte.Layer;
                }
            }
        }

        mapRefreshBrutForce();
        massstabRefresh();
    }

    /**
     * Removes 0.25. Below 1 it moves up one level at scale 1; if that level does not exist, the
     * 0.25 is added back, so 0.75 returns to 1.0, and the user is told the lowest level is
     * reached.
     */
    public void zoomOutPressed()
    {
        bildschirmSkalierung = bildschirmSkalierung - (float) 0.25;
        if (bildschirmSkalierung < 1)
        {
            //Naechste Kartenebene anwaehlen
            KartenZoomLevel--;
            AktuelleKarte.GetMapInfo(KartenTyp, KartenZoomLevel);
            if (AktuelleKarte.Layer == KartenZoomLevel)
            {
                bildschirmSkalierung = 1;
            }
            else
            {
                KartenZoomLevel = AktuelleKarte.Layer;
                bildschirmSkalierung = bildschirmSkalierung + (float) 0.25;
                globalRef.mapCanvas.displayMessage(globalRef.getString(R.string.sz_Tiefste_Zoomstufe_erreciht_), 1, 5);
            }
        }

        mapRefreshBrutForce();
        massstabRefresh();
    }

    /**
     * Applies the gesture factor to the current scale, giving absolutSkalierung. Example: 3.0 * 2
     * = 6 exceeds 4, so the next level is loaded at scale 1, or the scale stays 6 if that level
     * does not exist.
     */
    public void pinchZoomPressed(float vorZoomBildschirmSkalierung)
    {
        float absolutSkalierung = bildschirmSkalierung * vorZoomBildschirmSkalierung;

        //Sonderfall: Kartenebene wird beim Zoomen nicht gewechselt
        if (globalRef.PinchZoomWechseltMstNicht)
        {
            if (absolutSkalierung >= 0.75d)
            {
                bildschirmSkalierung = absolutSkalierung;
            }
            if (bildschirmSkalierung < 0.75f)
            {
                bildschirmSkalierung = 0.75f;
                globalRef.mapCanvas.displayMessage(globalRef.getString(R.string.sz_Tiefster_Zoomfaktor_erreicht_), 1, 5);
            }
        }

        //Das Kartenbild wird vergrössert/verkleinert und ggf. die Kartenebene gewechselt
        else
        {
            // Products in (1, 4] are taken as the new scale on the same level.
            if (absolutSkalierung > 1d && absolutSkalierung <= 4)
            {
                //Gleichbleibendes KartenzoomLevel aber verschiedener Scale
                bildschirmSkalierung = absolutSkalierung;
            }

            //Sonderfall: Es wird eine andere Kartenebene aufgerufen
            if (absolutSkalierung > 4)
            {
                //Naechste Kartenebene anwaehlen
                KartenZoomLevel++;
                AktuelleKarte.GetMapInfo(KartenTyp, KartenZoomLevel);
                if (AktuelleKarte.Layer != KartenZoomLevel)
                {
                    bildschirmSkalierung = absolutSkalierung;
                }
                else
                {
                    bildschirmSkalierung = 1;
                }
                KartenZoomLevel = AktuelleKarte.Layer;
            }

            // Reached only when the scale was already below 1 on entry and the product did not
            // exceed 1. The product is then taken; if it is still below 1, the scale snaps to 1
            // one level up, with a message when no such level exists.
            if (bildschirmSkalierung < 1f)
            {
                if (vorZoomBildschirmSkalierung != 1f)
                {
                    bildschirmSkalierung = absolutSkalierung;
                }

                if (bildschirmSkalierung < 1f)
                {
                    // Sonderfall: Es wird eine andere Kartenebene aufgerufen
                    bildschirmSkalierung = 1f;

                    //Naechste Kartenebene anwaehlen
                    KartenZoomLevel--;
                    AktuelleKarte.GetMapInfo(KartenTyp, KartenZoomLevel);

                    if (AktuelleKarte.Layer != KartenZoomLevel)
                    {
                        globalRef.mapCanvas.displayMessage(globalRef.getString(R.string.sz_Tiefste_Zoomstufe_erreciht_), 1, 5);
                    }
                    KartenZoomLevel = AktuelleKarte.Layer;
                }
            }
        }

        mapRefreshBrutForce();
        massstabRefresh();
    }

    // Zeigt an, wie viele Kacheln noch zu laden sind; bei 0 wird die Meldung geleert
    public void messageAnzahlKachel(int anzahlKacheln)
    {
        if (anzahlKacheln > 0)
        {
            String txt;
            if (anzahlKacheln > 1)
            {
                txt = String.format(globalRef.getString(R.string.sz_Pd_Karten_zu_laden_), anzahlKacheln);
            }
            else
            {
                txt = String.format(globalRef.getString(R.string.sz_Pd_Karte_zu_laden_), anzahlKacheln);
            }
            globalRef.mapCanvas.displayMessage(txt, 3, 0);
        }
        else
        {
            globalRef.mapCanvas.displayMessage("", 3, 0);
        }
    }

    /**
     * Must run after every level or type change: the scale bar takes Massstab, PixelBreiteMeter
     * and the current magnification, and onDraw reads the overlay flags recomputed here.
     */
    public void massstabRefresh()
    {
        if (globalRef.mapCanvas.mstView != null)
        {
            globalRef.mapCanvas.mstView.setNewMassstab(AktuelleKarte.Massstab, AktuelleKarte.PixelBreiteMeter, bildschirmSkalierung);
        }

        //Overlays neu berechnen
        OverHikeAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.HikeAppCh);
        OverMtbAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.MtbAppCh);
        OverVeloAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.VeloAppCh);
        OverSkiAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.SkiAppCh);
        OverSteepCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.SteepCh);
        OverWildAppCH.RecalcOverlaySichtbar(AktuelleKarte, globalRef.WildAppCh);
    }

    public void setPoiView(MapCanvasPoiView PoiView)
    {
        poiView = PoiView;
    }

    //
    // Diese beiden Funktionen setzen den neuen Karten-Typ; sie unterscheiden sich darin, wie die neue Position bzw. der Zoom gesetzt wird
    //
    public void setNewMapTypeWithPosition(String neuerKartenTyp, double X, double Y)
    {
        // Both coordinates must be non-zero to move to the given point; otherwise the map is
        // redrawn at the current centre.
        setNewMapType(neuerKartenTyp, false);

        if ((X != 0) && (Y != 0))
        {
            globalRef.mapCanvas.gotoLatLongPoint(X, Y);
        }
        else
        {
            mapRefreshBrutForce();
        }
    }

    /**
     * The level is set first because setNewMapType loads the map with KartenZoomLevel.
     */
    public void setNewMapTypeWithZoom(String neuerKartenTyp, int neuesZoom, boolean refresh)
    {
        KartenZoomLevel = neuesZoom;
        setNewMapType(neuerKartenTyp, refresh);
    }

    /**
     * Switches the map type, clears the tile cache when needed, saves the type to shared
     * preferences and refreshes the scale bar and overlays.
     */
    public void setNewMapType(String neuerKartenTyp, boolean refresh)
    {
        String alterKartenTyp = KartenTyp;

        String altesCopyrightMassstab = AktuelleKarte.szCopyright + "-" + AktuelleKarte.Massstab;

        boolean alleKartenGeloescht = false;
        int altMaxKacheln = globalRef.MaxKacheln;

        // LeereKachel of the old map is recycled and cleared before GetMapInfo loads the new map.
        AktuelleKarte.LeereKachel.recycle();
        AktuelleKarte.LeereKachel = null;

        AktuelleKarte.GetMapInfo(neuerKartenTyp, KartenZoomLevel);

        String neuesCopyrightMassstab = AktuelleKarte.szCopyright + "-" + AktuelleKarte.Massstab;

        if (!altesCopyrightMassstab.equals(neuesCopyrightMassstab))
        {
            KartenTyp = neuerKartenTyp;
        }

        bildschirmSkalierung = 1f;

        KartenZoomLevel = AktuelleKarte.Layer;
        MeldungKeineKarteGezeigt = false; // ob aktuelle Kartenposition in limits des neuen Kartetyps liegt...

        //
        // Bei diesen Kartentypen wird beim Wechsel der Kachel-Cache geleert
        //
        if (neuerKartenTyp.equals("HF") || neuerKartenTyp.equals("AL") || neuerKartenTyp.equals("AC") || neuerKartenTyp.contains("Maph") || alterKartenTyp.contains("Maph"))
        {
            if (!KartenTyp.equals(alterKartenTyp))
            {
                kachelFactory.loescheAlleKachelnImKachelArray();
                alleKartenGeloescht = true;
            }
        }

        sizeMaxKacheln();

        // A changed tile budget, for example moving between tiles of 256 px or less and larger
        // ones, also clears the cache unless that already happened above.
        if (globalRef.MaxKacheln != altMaxKacheln && !alleKartenGeloescht)
        {
            kachelFactory.loescheAlleKachelnImKachelArray();
        }

        if (refresh)
        {
            mapRefreshBrutForce();
        }

        // commit writes synchronously, so the saved type is on disk before this method returns.
        SharedPreferences sharedPreferences = globalRef.appContext.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor appSettings = sharedPreferences.edit();
        appSettings.putString("LastMapType", KartenTyp);
        appSettings.commit();

        massstabRefresh();
    }

    /**
     * Raises the "no map here" alert when the centre pixel lies outside [0, MaxPixX] x [0,
     * MaxPixY]. AL and AC always count as covered, and a pixel X or Y of exactly 0 skips the
     * check.
     */
    void istCenterAufAktuellerKarte()
    {
        if ((KartenTyp.equals("AL")) || (KartenTyp.equals("AC")))
        {
            //Ist Irgendwo auf der Welt....
            MeldungKeineKarteGezeigt = false;
        }
        else
        {
            //Ohne gesetzte Position wird nicht geprueft
            if ((!((CanvasPixMitte.X == 0)) && !((CanvasPixMitte.Y == 0))))
            {
                if ((CanvasPixMitte.X < 0) || (CanvasPixMitte.Y < 0) || (CanvasPixMitte.X > AktuelleKarte.MaxPixX) || (CanvasPixMitte.Y > AktuelleKarte.MaxPixY))
                {
                    MeldungKeineKarteGezeigt = true;
                    Alerts.Ok(R.string.sz_Keine_Karten_an_aktueller_Position_, R.string.sz_Die_aktuelle__gewaehlte_Position_liegt_ausserhalb_, getContext());
                }
            }
        }
    }

    /**
     * Tiles wider than 256 px get a quarter of the available budget: 400 available becomes 100.
     */
    private void sizeMaxKacheln()
    {
        globalRef.MaxKacheln = globalRef.KachelnAvailable;
        if(AktuelleKarte.KachelBreite > 256)
        {
            globalRef.MaxKacheln = (int)(globalRef.MaxKacheln * 0.25);
        }

    }
}
