package com.CyvaTra;

import Helpers.Constants;

import Records.GlobalRef;
import Records.MapInfoSig;
import Records.MaphField35;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

/**
 * Mutable holder: every GetMapInfo call overwrites the fields of the same instance, so readers see
 * whatever the last call selected.
 */
public class MapInfo {
		/**
		 * Tile edge in pixels as passed to CheckInSingleMap. For Maph maps it shrinks at the two
		 * lower levels, e.g. 400 becomes 250 at one level down and 200 at two levels down.
		 */
		public int KachelBreite;
		/**
		 * Meters covered by one pixel at the chosen level. For a Maph submap, the base value comes
		 * from the submap instead of id.txt.
		 */
		public double PixelBreiteMeter;
		public double KachelSkalierung;
		/**
		 * Pixel extent of the whole map. For the OpenStreetMap and OpenTopoMap families both axes
		 * equal 256 doubled once per zoom level, e.g. 524288 at zoom 11.
		 */
		public int MaxPixX;
		public int MaxPixY;
		public int UtmShiftX;
		public int UtmShiftY;
		public String CalcSys;
		public String szCopyright;
		public String DateiFormat;
		public String Path;
		public String Prefix;
		/**
		 * Blank tile bitmap set by setDefaultKachel. It keeps its previous value if both decode
		 * attempts there throw.
		 */
		public Bitmap LeereKachel;
		/**
		 * -1 for the OpenStreetMap and OpenTopoMap families and 0 for the fixed tables. Maph maps
		 * pass the integer parsed from id.txt field 20.
		 */
		public int LokalDownload;
		public String Massstab;
		/**
		 * Zoom level actually used after clamping, which may differ from the one requested.
		 */
		public int Layer;
		public Boolean FlacheStruktur;
		public Boolean KachelnAbInternetLaden = true;
		/**
		 * Starts true; recalcKartenAbDiscLeserechte resets it to true on every CheckInSingleMap
		 * and may then clear it.
		 */
		public Boolean KachelnAbDiscLaden = true;
		/**
		 * Only the OpenStreetMap and OpenTopoMap entries supply a key; every other entry stores an
		 * empty string through the shorter CheckInSingleMap overload.
		 */
		public String TileKey;
		/**
		 * Family code given as the first CheckInSingleMap argument ('MH' for every Maph map);
		 * GetMapShortInfo builds its label from it.
		 */
		public String MType;
		
		/**
		 * Keeps the first two '/'-separated parts of a path, e.g. "Maph/123/123-A/" becomes
		 * "Maph/123/". Appending "//" guarantees at least three parts, so sep[1] exists even for
		 * an input with no slash, such as "Maph" giving "Maph//".
		 */
		public static String GetMapPathOhneSubMap(String MapPath) {
			String SMapPath = MapPath + "//";
			String[] sep = TextUtils.split(SMapPath, "/");
			SMapPath = sep[0]+"/"+sep[1]+"/";
			return SMapPath;
		}

		/**
		 * Strips a "-submap" suffix, e.g. "Maph123-A" becomes "Maph123". The appended "-" keeps
		 * the text non-empty, so TextUtils.split returns at least one element and sep[0] exists
		 * even for an empty input.
		 */
		public static String GetMapTypeOhneSubMap(String MapType) {
			String SMapType = MapType + "-";
			String[] sep = TextUtils.split(SMapType, "-");
			SMapType = sep[0];
			return SMapType;
		}
		
		/**
		 * Reads the Maph descriptor file for a type code and returns its contents, or an empty
		 * string when the code does not contain "Maph".
		 */
		private String ReadIdKachel(String MapType) {
	    	String idKachel = "";
	    	GlobalRef myRef = CyvaTra.getInstance().globalRef;
	    	if (MapType.contains("Maph")) {
		    	// "Maph123" becomes SdMapsDir + "/Maph/123", then "/id.txt" is appended.
		    	idKachel = myRef.SdMapsDir.toString() + MapType.replace("Maph", "/Maph/"); 
	    		idKachel += "/id.txt";        		

				idKachel = Constants.readTextFile(idKachel);
			}
			return idKachel;
		}

		/**
		 * Passes no submap, so the full overload resolves one from a "-" suffix in MapType when
		 * present.
		 */
		public void GetMapInfo(String MapType, int MapZoomLevel) {
			GetMapInfo(MapType,null, MapZoomLevel);
		}
		
		
		
		/**
		 * Exactly one family block can match: "Maph" is tested with contains and the others with
		 * equals on distinct codes. Each match sets KarteGefunden, and the last block uses that
		 * flag to choose the fallback.
		 */
		public void GetMapInfo(String MapType, MaphField35 SubMap, int MapZoomLevel) {
			GlobalRef myRef = CyvaTra.getInstance().globalRef;
			boolean KarteGefunden = false;
	    	if (MapType.contains("Maph")) {
	    		// The id.txt lookup always uses the type without its submap suffix, so all submaps
	    		// of one map share a single descriptor.
	    		String SMapType = GetMapTypeOhneSubMap(MapType);
	    		
				String idKachel = ReadIdKachel(SMapType);
				
				
				String[] mc = TextUtils.split(idKachel, "@");
				// A descriptor with fewer than 56 '@' fields, including an empty or unread file,
				// sets nothing here and leads to the OpenStreetMap fallback at the end.
				if (mc.length >= 56) {
					KarteGefunden = true;

					
					// Despite its name, this value serves as the map's top zoom level: requested
					// levels are clamped to it and to the two levels below it.
					int iPixelBreiteMeter = Constants.tryParseInt(mc[25]);
					String szKachelBreite = mc[10];
					int iKachelBreite = Constants.tryParseInt(szKachelBreite);
					
					String szPixelBreiteMeter = mc[11];
					// Double.parseDouble throws NumberFormatException on a non-numeric field, and
					// the exception leaves GetMapInfo uncaught.
					double dPixelBreiteMeter = Double.parseDouble(szPixelBreiteMeter);
					
					int KachelSkalierung = Constants.tryParseInt(mc[12]);
					int MaxPixX = Constants.tryParseInt(mc[14]);
					int MaxPixY = Constants.tryParseInt(mc[15]);
					int UtmX = Constants.tryParseInt(mc[16]);
					int UtmY = Constants.tryParseInt(mc[17]);
					
					int BezahltGeschlossen = Constants.tryParseInt(mc[20]);
					int intFlacheStruktur = Constants.tryParseInt(mc[22]);
					boolean bFlacheStruktur = false;
					if (intFlacheStruktur==1) {
						bFlacheStruktur = true;
					}
					int intAbInternetLaden = Constants.tryParseInt(mc[30]);
					boolean bAbInternetLaden = false;
					if (intAbInternetLaden==1) {
						bAbInternetLaden = true;
					}
					
					// Resolves the submap only when the caller gave none. For "Maph123-A" it
					// matches Id "A" against the entries parsed from field 35. Without a match
					// SubMap stays null and the base map is used.
					if (SubMap == null) {
						if (MapType.contains("-")) {
							String[] Map0SubMap1 = TextUtils.split(MapType, "-");
							MaphField35[] TabSubMaps = MaphField35.getMaphField35Array(mc[35]);
							for (MaphField35 SubMapI: TabSubMaps) {
								if (SubMapI.Id.equals(Map0SubMap1[1])) {
									SubMap = SubMapI;
									break;
								}
							}
						}
					}
					
					// For "Maph123" with submap Id "A" this builds "Maph/123/123-A/". Without a
					// submap it builds "Maph/123/", and the meters per pixel come from id.txt.
					String Path = SMapType.replace("Maph", "Maph/");
					double PixelBreiteMeter = dPixelBreiteMeter;
			    	if (SubMap != null) {
			    		Path += "/";
			   			Path += SMapType.replace("Maph","");
			    		Path += "-";
			    		Path += SubMap.Id;
			    		PixelBreiteMeter = SubMap.PixelBreiteMeter;
			    	}
					Path += "/";
			    	
			    	// Two-sided clamp into [top-2, top]: with a top level of 15, a request of 17
			    	// becomes 15 and a request of 10 becomes 13. Exactly one of the three branches
			    	// below therefore runs.
			    	if ((MapZoomLevel>iPixelBreiteMeter)) {
			    		MapZoomLevel = iPixelBreiteMeter;
			    	}
			    		
			    	if ((MapZoomLevel<(iPixelBreiteMeter-2))) {
			    		MapZoomLevel = iPixelBreiteMeter - 2;
			    	}
					
			    	String Massstab;
			    	
		    		// Each of the three levels reads its scale label from its own field (21, 26 or
		    		// 27) and passes the level it really represents as Layer.
		    		if (MapZoomLevel == iPixelBreiteMeter) {
		    			Massstab = mc[21];
		    			CheckInSingleMap("MH", iPixelBreiteMeter,
		    					Path,mc[9],iKachelBreite,
		    					PixelBreiteMeter,KachelSkalierung,mc[13],
		    					MaxPixX,MaxPixY,UtmX,UtmY,
		    					mc[18],mc[19],
		    					BezahltGeschlossen,
		    					Massstab,bFlacheStruktur,bAbInternetLaden);
		    		}
		    		
		    		// One level down, the same tiles are shown smaller by a factor of 1.6: a width
		    		// of 400 becomes (int)250.0 = 250, and 2.5 m per pixel becomes 4.0.
		    		if (MapZoomLevel == iPixelBreiteMeter-1) {
		    			Massstab = mc[26];
		    			CheckInSingleMap("MH", iPixelBreiteMeter-1,
		    					Path,mc[9],(int)(iKachelBreite/1.6),
		    					PixelBreiteMeter * 1.6,(int)(KachelSkalierung/1.6),mc[13],
		    					MaxPixX,MaxPixY,UtmX,UtmY,
		    					mc[18],mc[19],
		    					BezahltGeschlossen,
		    					Massstab,bFlacheStruktur,bAbInternetLaden);
		    		}

		    		// Two levels down, the tile width and scaling are halved with integer
		    		// division, and meters per pixel are doubled.
		    		if (MapZoomLevel == iPixelBreiteMeter-2) {
		    			Massstab = mc[27];
		    			CheckInSingleMap("MH", iPixelBreiteMeter-2,
		    					Path,mc[9],iKachelBreite/2,
		    					PixelBreiteMeter * 2,KachelSkalierung/2,mc[13],
		    					MaxPixX,MaxPixY,UtmX,UtmY,
		    					mc[18],mc[19],
		    					BezahltGeschlossen,
		    					Massstab,bFlacheStruktur,bAbInternetLaden);
		    		}
					
				}
			}
			
			
			
			
	    	// Fixed table: the zoom is clamped to 11..15, and the switch has one case for each
	    	// value in that range, so an entry is always set.
	    	if (MapType.equals("ST")) {
				KarteGefunden = true;

				if (MapZoomLevel>15) MapZoomLevel = 15;
				if (MapZoomLevel<11) MapZoomLevel = 11;
				switch(MapZoomLevel) {
					case 11:
						//K0500
						CheckInSingleMap( "ST",11, "Maps/K0500/",
							"ST0500-",
							200,50,1.0,"Swiss",
							10500,7000,480000,302000,
							"PK500©swisstopo(DV053917.1)",".png",0,
							"1:500'000",false,true);
						break;
						
					case 12:
						//KA200
						CheckInSingleMap( "ST",12, "Maps/KA200/",
							"ST0200-",
							200,20,1.0,"Swiss",
							21000,14000,480000,302000,
							"PK200©swisstopo(DV053917.1)",".png",0,
							"1:200'000",false,true);
						break;
						
					case 13:
						//KA100
						CheckInSingleMap( "ST", 13, "Maps/KA100/",
							"ST0100-",
							200,10,1.0,"Swiss",
							42000,24000,480000,302000,
							"PK100©swisstopo(DV053917.1)",".png",0,
							"1:100'000",false,true);
						break;

					case 14:
						//KA050
						CheckInSingleMap( "ST",14, "Maps/KA050/",
							"SA0050-",
							200,5,1.0,"Swiss",
							77000,48000,480000,302000,
							"PK50©swisstopo(DV053917.1)",".png",0,
							"1:50'000",false,true);
						break;

					case 15:
						//KA025
						CheckInSingleMap( "ST",15, "Maps/KA025/",
							"SA0025-",
							200,2.5,1.0,"Swiss",
							144000,96000,480000,302000,
							"PK25©swisstopo(DV053917.1)",".png",0,
							"1:25'000",false,true);
						break;
					
				}			//switch
			}
			// Fixed table clamped to 9..15, with one case per value. The levels from 9 to 13 pass
			// true as FlacheStruktur and the two most detailed levels pass false.
			if (MapType.equals("DE")) {
				KarteGefunden = true;

				if (MapZoomLevel>15) MapZoomLevel = 15;
				if (MapZoomLevel<9) MapZoomLevel = 9;
				switch(MapZoomLevel) {
					case 9:
						//K2000
						CheckInSingleMap("DE",9,
	                		"Mapd/K2000/",
							"DE2000-",
							500,249.9,1.0,"Utm",
							2500,3500,271050,6115000,
							"ATKIS® DTK2000",".png",0,
							"1:2'000'000",true,true);
	                	break;
	                	
					case 10:
						//K1000
						CheckInSingleMap("DE",10,
	                		"Mapd/K1000/",
							"DE1000-",
							400,124.95,1.0,"Utm",
							5200,7200,271050,6115000,
							"ATKIS® DTK1000",".png",0,
							"1:1'000'000",true,true);
	                	break;
	                	
					case 11:
						//K0500
						CheckInSingleMap("DE",11, 
		            		"Mapd/K0500/",
							"DE0500-",
							320,62.475,1.0,"Utm",
							11520,15360,220033,6127988,
							"ATKIS® DTK500",".png",0,
							"1:500'000",true,true);
						break;
						
					case 12:
						//K0200
						CheckInSingleMap("DE",12,
	                		"Mapd/K0200/",
							"DE0200-",
							400,24.99,1.0,"Utm",
							32000,38400,220033,6127988,
							"ATKIS® DTK200",".png",0,
							"1:200'000",true,true);
	                	break;
	                	
					case 13:
						//K0100
						CheckInSingleMap("DE",13, 
		            		"Mapd/K0100/",
							"DE0100-",
							400,9.996,1.0,"Utm",
							72000,92000,220033,6127988,
							"ATKIS® DTK100",".png",0,
							"1:100'000",true,true);
	                	break;
	                	
					case 14:
						//KA050
						CheckInSingleMap("DE",14,
		            		"Mapd/KA050/",
							"DA0050-",
							400,4.998,1.0,"Utm",
							136000,184000,220033,6127988,
							"ATKIS® DTK50",".png",0,
							"1:50'000",false,true);
	                	break;
	                	
					case 15:
						//KA025
						CheckInSingleMap("DE",15,
	                		"Mapd/KA025/",
							"DA0025-",
							400,2.499,1.0,"Utm",
							272000,368000,220033,6127988,
							"ATKIS® DTK25",".png",0,
							"1:25'000",false,true);
	                	break;
	                	
				}			//switch
			}

			// Only levels 13 and 14 exist, and both read the same AT050 tiles. Level 13 shows them
			// at half size: width 100 instead of 200, scaling 0.5, and 10 instead of 5 m per
			// pixel.
			if (MapType.equals("AT")) {
				KarteGefunden = true;

				if (MapZoomLevel>14) MapZoomLevel = 14;
				if (MapZoomLevel<13) MapZoomLevel = 13;
				// When KarteSkalieren2 is off, the scaled-down level 13 is never offered.
				if (!myRef.KarteSkalieren2) MapZoomLevel = 14;
				switch(MapZoomLevel) {
					case 13:
						//AT050
						CheckInSingleMap("AT",13,
		            		"Mapd/AT050/",
							"AT0050-",
							100,10.0,0.5,"Utm",
							130000,80000,520000,5460000,
							"©KOMPASS-Karten GmbH",".png",0,
							"1:100'000",false,true);
						break;
						
					case 14:
						//AT050
						CheckInSingleMap("AT",14,
		            		"Mapd/AT050/",
							"AT0050-",
							200,5,1.0,"Utm",
							130000,80000,520000,5460000,
							"©KOMPASS-Karten GmbH",".png",0,
							"1:50'000",false,true);
						break;
						
				}			//switch
			}

			// Single-level map: every requested zoom becomes 6. It uses an empty prefix and local
			// "Lok" coordinates with zero shift.
			if (MapType.equals("HF")) {
				KarteGefunden = true;

				if (MapZoomLevel>6) MapZoomLevel = 6;
				if (MapZoomLevel<6) MapZoomLevel = 6;
				if (!myRef.KarteSkalieren2) MapZoomLevel = 6;
				switch(MapZoomLevel) {
					case 6:
						//HW30M
						CheckInSingleMap("HF",6,
		            		"Mapd/HW30M/",
							"",
							203,3131.524,1.0,"Lok",
							12992,12992,0,0,
							"©Hallwag, Kümmerly & Frey",".png",0,
							"1:30'000'000",false,true);
						break;
						
				}			//switch
			}

			
			
			// The OpenStreetMap family: zoom is clamped to 3..17, and the loop only serves to
			// compute the world width for the chosen level.
			if (MapType.equals("AL")) {
				KarteGefunden = true;
				
				double MeterProPixelBerechnet = 0;
				String szPrefix = "";
				// total map width in pixels, doubles with every zoom level
				int KachelBreite = 256;
				String Massstab = "";
				int Layer = 17;
				boolean bFlacheStruktur = false;

				if (MapZoomLevel>Layer) MapZoomLevel = Layer;
				if (MapZoomLevel<3) MapZoomLevel = 3;
				// The loop runs from i = 0 so that KachelBreite has been doubled exactly i times
				// when i reaches MapZoomLevel, giving 256 * 2^zoom, e.g. 2048 at zoom 3.
				for(int i=0; i<=Layer; i++){
					if (i == MapZoomLevel) {
						switch(MapZoomLevel) {
							case 3:
								szPrefix = "OS99999-";
								// Each following case halves meters per pixel, e.g. 9783.939621 /
								// 2 = 4891.96981 at zoom 4.
								MeterProPixelBerechnet = 9783.939621;
								Massstab = "1:111'000'000";
								break;

							case 4:
								szPrefix = "OS55000-";
								MeterProPixelBerechnet = 4891.96981;
								Massstab = "1:55'000'000";
								break;

							case 5:
								szPrefix = "OS28000-";
								MeterProPixelBerechnet = 2445.984905;
								Massstab = "1:28'000'000";
								break;

							case 6:
								szPrefix = "OS14000-";
								MeterProPixelBerechnet = 1222.992453;
								Massstab = "1:14'000'000";
								break;

							case 7:
								szPrefix = "OSM7000-";
								MeterProPixelBerechnet = 611.496226;
								Massstab = "1:7'000'000";
								break;

							case 8:
								szPrefix = "OSM3000-";
								MeterProPixelBerechnet = 305.748113;
								Massstab = "1:3'000'000";
								break;

							case 9:
								szPrefix = "OSM2000-";
								MeterProPixelBerechnet = 152.874057;
								Massstab = "1:2'000'000";
								break;

							case 10:
								szPrefix = "OSM0867-";
								MeterProPixelBerechnet = 76.437028;
								Massstab = "1:867'000";
								break;

							case 11:
								szPrefix = "OSM0433-";
								MeterProPixelBerechnet = 38.218514;
								Massstab = "1:433'000";
								break;

							case 12:
								szPrefix = "OSM0217-";
								MeterProPixelBerechnet = 19.109257;
								Massstab = "1:217'000";
								break;

							case 13:
								szPrefix = "OSM0108-";
								MeterProPixelBerechnet = 9.554629;
								Massstab = "1:108'000";
								break;

							case 14:
								szPrefix = "OSM0054-";
								MeterProPixelBerechnet = 4.777314;
								Massstab = "1:54'000";
								break;

							case 15:
								szPrefix = "OSM0027-";
								MeterProPixelBerechnet = 2.388657;
								Massstab = "1:27'000";
								break;

							case 16:
								szPrefix = "OSM0014-";
								MeterProPixelBerechnet = 1.194329;
								Massstab = "1:14'000";
								break;

							case 17:
								szPrefix = "OSM0006-";
								MeterProPixelBerechnet = 0.597164;
								Massstab = "1:6'771";
								break;
								
						}			//switch
						
						// Tiles are always 256 px wide; the doubled KachelBreite is passed as
						// MaxPixX and MaxPixY, not as the tile width. The path is the configured
						// tile server, and the configured key is passed as TileKey.
						CheckInSingleMap("AL",MapZoomLevel,
	                		myRef.OpenstreetmapTileServer,
	                		szPrefix,256,MeterProPixelBerechnet,1.0,"OSM",
	                		KachelBreite,KachelBreite,
	                		0,0, "OpenStreetMap", ".png", -1,
	                		Massstab,bFlacheStruktur, true, myRef.OpenstreetmapTileKey);
					}

					// Doubles after the check, so the level just used is unaffected, and the loop
					// keeps running to 17 with no further effect.
					KachelBreite = KachelBreite * 2;

				} //for schlaufe

			}
			
			
			
			
			// Same derivation as the OpenStreetMap block, but with "OC" prefixes and the
			// OpenTopoMap server and key.
			if (MapType.equals("AC")) {
				KarteGefunden = true;
				
				double MeterProPixelBerechnet = 0;
				String szPrefix = "";
				// total map width in pixels, doubles with every zoom level
				int KachelBreite = 256;
				String Massstab = "";
				int Layer = 17;
				boolean bFlacheStruktur = false;

				if (MapZoomLevel>Layer) MapZoomLevel = Layer;
				if (MapZoomLevel<3) MapZoomLevel = 3;
				for(int i=0; i<=Layer; i++){
					if (i == MapZoomLevel) {
						switch(MapZoomLevel) {
							case 3:
								szPrefix = "OC99999-";
								MeterProPixelBerechnet = 9783.939621;
								Massstab = "1:111'000'000";
								break;

							case 4:
								szPrefix = "OC55000-";
								MeterProPixelBerechnet = 4891.96981;
								Massstab = "1:55'000'000";
								break;

							case 5:
								szPrefix = "OC28000-";
								MeterProPixelBerechnet = 2445.984905;
								Massstab = "1:28'000'000";
								break;

							case 6:
								szPrefix = "OC14000-";
								MeterProPixelBerechnet = 1222.992453;
								Massstab = "1:14'000'000";
								break;

							case 7:
								szPrefix = "OCM7000-";
								MeterProPixelBerechnet = 611.496226;
								Massstab = "1:7'000'000";
								break;

							case 8:
								szPrefix = "OCM3000-";
								MeterProPixelBerechnet = 305.748113;
								Massstab = "1:3'000'000";
								break;

							case 9:
								szPrefix = "OCM2000-";
								MeterProPixelBerechnet = 152.874057;
								Massstab = "1:2'000'000";
								break;

							case 10:
								szPrefix = "OCM0867-";
								MeterProPixelBerechnet = 76.437028;
								Massstab = "1:867'000";
								break;

							case 11:
								szPrefix = "OCM0433-";
								MeterProPixelBerechnet = 38.218514;
								Massstab = "1:433'000";
								break;

							case 12:
								szPrefix = "OCM0217-";
								MeterProPixelBerechnet = 19.109257;
								Massstab = "1:217'000";
								break;

							case 13:
								szPrefix = "OCM0108-";
								MeterProPixelBerechnet = 9.554629;
								Massstab = "1:108'000";
								break;

							case 14:
								szPrefix = "OCM0054-";
								MeterProPixelBerechnet = 4.777314;
								Massstab = "1:54'000";
								break;

							case 15:
								szPrefix = "OCM0027-";
								MeterProPixelBerechnet = 2.388657;
								Massstab = "1:27'000";
								break;

							case 16:
								szPrefix = "OCM0014-";
								MeterProPixelBerechnet = 1.194329;
								Massstab = "1:14'000";
								break;

							case 17:
								szPrefix = "OCM0006-";
								MeterProPixelBerechnet = 0.597164;
								Massstab = "1:6'771";
								break;
								
						}			//switch
						
						CheckInSingleMap("AC",MapZoomLevel,
	                		myRef.OpentopomapTileServer,
	                		szPrefix,256,MeterProPixelBerechnet,1.0,"OSM",
	                		KachelBreite,KachelBreite,
	                		0,0, "OpenTopoMap", ".png", -1,
	                		Massstab,bFlacheStruktur, true, myRef.OpentopomapTileKey);
					}

					KachelBreite = KachelBreite * 2;

				} //for schlaufe

			}
			
			
			
			
			// Reached for an unknown type or an unusable Maph descriptor. The result matches the
			// OpenStreetMap entry at zoom 11.
			if (!KarteGefunden) {
				// 256 * 2 * 1024 = 524288 = 256 * 2^11, the same world width the loop above yields
				// at zoom 11.
				int KachelBreite = 256 * 2 * 1024;
				CheckInSingleMap("AL",11,
                		myRef.OpenstreetmapTileServer,
                		"OSM0433-",256,38.218514,1.0,"OSM",
                		KachelBreite,KachelBreite,
                		0,0, "OpenStreetMap", ".png", -1,
						"1:433'000",false,true, myRef.OpenstreetmapTileKey);
			}
			
			
			
		}
		
        /**
         * Overload for every entry without a tile key; it forwards an empty TileKey.
         */
        private void CheckInSingleMap(String szMapType,
        		int Layer, String szPath, String szPrefix, int KachelBreite,
        		double PixelBreiteMeter, double KachelSkalierung, String CalcSys,
                int MaxPixX,int MaxPixY,int UtmShiftX,int UtmShiftY,String szCopyright,
                String DateiFormat,int LokalDownload,
                String Massstab, boolean FlacheStruktur,boolean KachelnAbInternetLaden
                ) {
        	CheckInSingleMap(szMapType,
            		Layer,  szPath,  szPrefix,  KachelBreite,
             		 PixelBreiteMeter,  KachelSkalierung,  CalcSys,
                     MaxPixX, MaxPixY, UtmShiftX, UtmShiftY, szCopyright,
                     DateiFormat, LokalDownload,
                     Massstab,  FlacheStruktur, KachelnAbInternetLaden,
                     "");
        }
        
        
        /**
         * Single place where a map selection is written into the fields. Order matters:
         * setDefaultKachel reads Path and KachelBreite, and recalcKartenAbDiscLeserechte reads
         * Path, so both must run after those assignments.
         */
        private void CheckInSingleMap(String szMapType,
        		int Layer, String szPath, String szPrefix, int KachelBreite,
        		double PixelBreiteMeter, double KachelSkalierung, String CalcSys,
                int MaxPixX,int MaxPixY,int UtmShiftX,int UtmShiftY,String szCopyright,
                String DateiFormat,int LokalDownload,
                String Massstab, boolean FlacheStruktur,boolean KachelnAbInternetLaden,
                String TileKey
                ) {
        	this.Layer = Layer;
        	Path = szPath;
        	Prefix = szPrefix;
        	this.KachelBreite = KachelBreite;
        	this.PixelBreiteMeter = PixelBreiteMeter;
        	this.KachelSkalierung = KachelSkalierung;
        	this.CalcSys = CalcSys;
        	this.MaxPixX = MaxPixX;
        	this.MaxPixY = MaxPixY;
        	this.UtmShiftX = UtmShiftX;
        	this.UtmShiftY = UtmShiftY;
        	this.szCopyright = szCopyright;
        	this.DateiFormat = DateiFormat;
        	setDefaultKachel();
        	this.LokalDownload = LokalDownload;
        	this.Massstab = Massstab;
        	this.FlacheStruktur = FlacheStruktur;
        	this.KachelnAbInternetLaden = KachelnAbInternetLaden;
        	this.TileKey = TileKey;
        	MType = szMapType;
        	
        	// Runs last so the disk permission is recomputed for the path just stored.
        	recalcKartenAbDiscLeserechte();
        }        
            
        
        
        
        /**
         * Derives KachelnAbDiscLaden from the unlocked-maps string in GlobalRef. While that string
         * is still "INIT", every map stays readable from disk.
         */
        private void recalcKartenAbDiscLeserechte() {
        	GlobalRef myRef = CyvaTra.getInstance().globalRef;
			KachelnAbDiscLaden = true; 
        	if (!myRef.FreigeschalteneKarten.equals("INIT")) {
        		// A Maph map stays readable only if its path without the submap, e.g. "Maph/123/",
        		// appears in the unlocked list.
        		if (Path.contains("Maph/")) {
        			if (!myRef.FreigeschalteneKarten.contains(GetMapPathOhneSubMap(Path))) {
        				KachelnAbDiscLaden = false;
        			}
        		}
        		
        		// "Maps/" maps start out denied and are allowed only through the signature checks
        		// below. ProduktVorhanden records whether the full path appears in the unlocked
        		// list.
        		if (Path.contains("Maps/")) {
        			KachelnAbDiscLaden = false;
        			boolean ProduktVorhanden = false;
        			if (myRef.FreigeschalteneKarten.contains(Path)) ProduktVorhanden = true;
        			
        			// The signature file for this path is read before deciding; its flags drive
        			// both branches below.
        			MapInfoSig MS = new MapInfoSig();        			
        			MS.ReadSigFile(Path);
        			
	            	// With a customer id and an unlocked product, a missing signature is created
	            	// and access is granted. An existing signature must match the customer id or
	            	// the device id and the directory count.
	            	if (myRef.KuId.length()>0 && ProduktVorhanden) {
	        			if (MS.sigVorhanden == false) {
	            			MS.SaveSigFile(Path, true);
	        				KachelnAbDiscLaden = true;
	            		} 
	            		if (MS.sigVorhanden && (MS.KuIdKorrekt || MS.ImeiKorrekt) && MS.AnzahlDirsKorrekt) {
	        				KachelnAbDiscLaden = true;
	            		}
	            	} else {
	            		// Without a customer id or an unlocked product, a signature is created
	            		// only while fewer than two map directories physically exist. An existing
	            		// signature must match the device id and the directory count.
	            		if (MS.sigVorhanden == false && MS.AnzahlDirsPhysisch<2) {
	            			MS.SaveSigFile(Path, true);
	        				KachelnAbDiscLaden = true;
	            		}
	            		if (MS.sigVorhanden && MS.ImeiKorrekt && MS.AnzahlDirsKorrekt) {
	        				KachelnAbDiscLaden = true;
	            		}
	            	}
        		}
        	}
        }
        
        
        /**
         * Selects the blank tile bitmap. Maph paths end up with weiss200hkf and all other paths
         * with trans1x1.
         */
        private void setDefaultKachel() {
            Resources r = CyvaTra.getInstance().getResources();
            try {
            	if (Path.contains("Maph/")) {
                	switch(KachelBreite) {
                    case 100:
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 200: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.weiss200hkf); 
                    case 256: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 320: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 400: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 500: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                }
                // This assignment after the switch is the value the field keeps on the normal path
                // for Maph maps.
                LeereKachel = BitmapFactory.decodeResource(r, R.drawable.weiss200hkf); 
            	} else {
                	switch(KachelBreite) {
                    case 100:
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 200: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 256: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 320: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 400: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                    case 500: 
                        LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                }
                // Likewise for every non-Maph map, the field keeps trans1x1 from this line.
                LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
            		
            	}
            } catch	(Exception ex) {
            	// If decoding throws, one more attempt is made with trans1x1. A second failure is
            	// swallowed, leaving LeereKachel as it was.
            	try {
                    LeereKachel = BitmapFactory.decodeResource(r, R.drawable.trans1x1); 
                } catch	(Exception ex2) {
                }
            }
        }
        
        /**
         * Adds one unlocked map path to the list in GlobalRef and persists it. uberschreiben
         * starts the list afresh, and brutForce appends even if the entry is already present,
         * which can duplicate it.
         */
        public static void CheckInGekaufteKarte(String szKarte, boolean uberschreiben, boolean brutForce) {
        	GlobalRef myRef = CyvaTra.getInstance().globalRef;
        	// "INIT" marks a list that has never been set. Clearing it means the first added map
        	// becomes the only entry, and from then on recalcKartenAbDiscLeserechte enforces the
        	// list.
        	if (myRef.FreigeschalteneKarten.equals("INIT") || uberschreiben) {
    			myRef.FreigeschalteneKarten = "";
    		}
    		
    		// Entries end with ";". The check is a substring test on the whole list, so an entry
    		// found anywhere inside it counts as present.
    		if (!myRef.FreigeschalteneKarten.contains(szKarte) || brutForce) {
    			myRef.FreigeschalteneKarten =  myRef.FreigeschalteneKarten+szKarte+";";
    	        SharedPreferences _sp = myRef.appContext.getSharedPreferences("com.CyvaTra.prefs", Activity.MODE_PRIVATE); 
				SharedPreferences.Editor AppSettings = _sp.edit();
	  			AppSettings.putString("FreigeschalteneKarten", myRef.FreigeschalteneKarten);
				// commit() writes synchronously, so the preference holds the new list when this
				// method returns.
				AppSettings.commit();
    		}
        }
        

		/**
		 * Sets only DateiFormat, szCopyright, Prefix, Layer and Massstab from a tile path, leaving
		 * every other field untouched. Here DateiFormat receives the family code, or for Maph the
		 * path itself, rather than a file extension.
		 */
		public void MapInfoFromFilepathPrefix(String FilepathPrefix) {
			GlobalRef myRef = CyvaTra.getInstance().globalRef;
			boolean KarteGedefiniert = false;
    		// Reset first, so a path that matches a family but none of its level patterns reports
    		// level 0.
    		Layer = 0;
    		if (FilepathPrefix.contains("Maps/K")) {
    			KarteGedefiniert = true;
    			DateiFormat = "ST";
    			szCopyright = "Topo Schweiz";
    			// Each pattern overwrites the previous one. K0100/ and KA100/ give the same prefix
    			// and level and differ only in the scale label.
    			if (FilepathPrefix.contains("KA025/")) {Prefix = "SA0025-"; Layer = 15; Massstab = "1:25'000"; }
    			if (FilepathPrefix.contains("KA050/")) {Prefix = "SA0050-"; Layer = 14; Massstab = "1:50'000"; }
    			if (FilepathPrefix.contains("K0100/")) {Prefix = "ST0100-"; Layer = 13; Massstab = "1:100'000 (Old)"; }
    			if (FilepathPrefix.contains("K0200/")) {Prefix = "ST0200-"; Layer = 12; Massstab = "1:200'000 (Old)"; }
    			if (FilepathPrefix.contains("KA100/")) {Prefix = "ST0100-"; Layer = 13; Massstab = "1:100'000"; }
    			if (FilepathPrefix.contains("KA200/")) {Prefix = "ST0200-"; Layer = 12; Massstab = "1:200'000"; }
    			if (FilepathPrefix.contains("K0500/")) {Prefix = "ST0500-"; Layer = 11; Massstab = "1:500'000"; }
    		}
    		if (FilepathPrefix.contains("Maph")) {
            	// Unlike ReadIdKachel, the path is used as given, without prepending SdMapsDir.
            	String idKachel = FilepathPrefix + "/id.txt"; 
    			String s = Constants.readTextFile(idKachel);
    			String[] mc = TextUtils.split(s, "@");
    			// An id.txt with fewer than 56 fields leaves this path undefined, so it may reach
    			// the fallback below.
    			if (mc.length >= 56) {
    				KarteGedefiniert = true;
    				DateiFormat = FilepathPrefix;
    				szCopyright = mc[6];
    				Prefix = "";
    				Layer = Constants.tryParseInt(mc[25]);
    				Massstab = mc[21];
    			}
    		}
    		if (FilepathPrefix.contains("Mapd/K")) {
    			KarteGedefiniert = true;
    			DateiFormat = "DE";
    			szCopyright = myRef.getString(R.string.sz_Topo_Deutschland_);
    			if (FilepathPrefix.contains("KA025/")) {Prefix = "DA0025-"; Layer = 15; Massstab = "1:25'000"; }
    			if (FilepathPrefix.contains("KA050/")) {Prefix = "DA0050-"; Layer = 14; Massstab = "1:50'000"; }
    			if (FilepathPrefix.contains("K0100/")) {Prefix = "DE0100-"; Layer = 13; Massstab = "1:100'000"; }
    			if (FilepathPrefix.contains("K0200/")) {Prefix = "DE0200-"; Layer = 12; Massstab = "1:200'000"; }
    			if (FilepathPrefix.contains("K0500/")) {Prefix = "DE0500-"; Layer = 11; Massstab = "1:500'000"; }
    			if (FilepathPrefix.contains("K1000/")) {Prefix = "DE1000-"; Layer = 10; Massstab = "1:1'000'000"; }
    			if (FilepathPrefix.contains("K2000/")) {Prefix = "DE2000-"; Layer = 9; Massstab = "1:2'000'000"; }
    		}
    		if (FilepathPrefix.contains("Mapd/A")) {
    			KarteGedefiniert = true;
    			DateiFormat = "AT";
    			szCopyright = myRef.getString(R.string.sz_Topo_Oesterreich_);
    			Prefix = "AT0050-"; Layer = 14; Massstab = "1:50'000";
    		}
    		if (FilepathPrefix.contains("Mapd/H")) {
    			KarteGedefiniert = true;
    			DateiFormat = "HF";
    			szCopyright = "World Map HKF";
    			Prefix = ""; Layer = 6; Massstab = "1:30'000'000";
    		}
    		// The level is found by searching for "/N/" in the path, e.g. ".../OSM/12/..." gives
    		// prefix OSM0217- and level 12.
    		if (FilepathPrefix.contains("OSM/")) {
    			KarteGedefiniert = true;
    			DateiFormat = "AL";
    			szCopyright = myRef.getString(R.string.sz_Strassenkarte_Welt_);
    			if (FilepathPrefix.contains("/17/")) {Prefix = "OSM0006-"; Layer = 17; Massstab = "1:6'771"; }
    			if (FilepathPrefix.contains("/16/")) {Prefix = "OSM0014-"; Layer = 16; Massstab = "1:14'000"; }
    			if (FilepathPrefix.contains("/15/")) {Prefix = "OSM0027-"; Layer = 15; Massstab = "1:27'000"; }
    			if (FilepathPrefix.contains("/14/")) {Prefix = "OSM0054-"; Layer = 14; Massstab = "1:54'000"; }
    			if (FilepathPrefix.contains("/13/")) {Prefix = "OSM0108-"; Layer = 13; Massstab = "1:108'000"; }
    			if (FilepathPrefix.contains("/12/")) {Prefix = "OSM0217-"; Layer = 12; Massstab = "1:217'000"; }
    			if (FilepathPrefix.contains("/11/")) {Prefix = "OSM0433-"; Layer = 11; Massstab = "1:433'000"; }
    			if (FilepathPrefix.contains("/10/")) {Prefix = "OSM0867-"; Layer = 10; Massstab = "1:867'000"; }
    			if (FilepathPrefix.contains("/9/")) {Prefix = "OSM2000-"; Layer = 9; Massstab = "1:2'000'000"; }
    			if (FilepathPrefix.contains("/8/")) {Prefix = "OSM3000-"; Layer = 8; Massstab = "1:3'000'000"; }
    			if (FilepathPrefix.contains("/7/")) {Prefix = "OSM7000-"; Layer = 7; Massstab = "1:7'000'000"; }
    			if (FilepathPrefix.contains("/6/")) {Prefix = "OS14000-"; Layer = 6; Massstab = "1:14'000'000"; }
    			if (FilepathPrefix.contains("/5/")) {Prefix = "OS28000-"; Layer = 5; Massstab = "1:28'000'000"; }
    			if (FilepathPrefix.contains("/4/")) {Prefix = "OS55000-"; Layer = 4; Massstab = "1:55'000'000"; }
    			if (FilepathPrefix.contains("/3/")) {Prefix = "OS99999-"; Layer = 3; Massstab = "1:111'000'000"; }
    		}
    		if (FilepathPrefix.contains("OCM/")) {
    			KarteGedefiniert = true;
    			DateiFormat = "AC";
    			szCopyright = myRef.getString(R.string.sz_Topokarte_Welt_);
    			if (FilepathPrefix.contains("/17/")) {Prefix = "OCM0006-"; Layer = 17; Massstab = "1:6'771"; }
    			if (FilepathPrefix.contains("/16/")) {Prefix = "OCM0014-"; Layer = 16; Massstab = "1:14'000"; }
    			if (FilepathPrefix.contains("/15/")) {Prefix = "OCM0027-"; Layer = 15; Massstab = "1:27'000"; }
    			if (FilepathPrefix.contains("/14/")) {Prefix = "OCM0054-"; Layer = 14; Massstab = "1:54'000"; }
    			if (FilepathPrefix.contains("/13/")) {Prefix = "OCM0108-"; Layer = 13; Massstab = "1:108'000"; }
    			if (FilepathPrefix.contains("/12/")) {Prefix = "OCM0217-"; Layer = 12; Massstab = "1:217'000"; }
    			if (FilepathPrefix.contains("/11/")) {Prefix = "OCM0433-"; Layer = 11; Massstab = "1:433'000"; }
    			if (FilepathPrefix.contains("/10/")) {Prefix = "OCM0867-"; Layer = 10; Massstab = "1:867'000"; }
    			if (FilepathPrefix.contains("/9/")) {Prefix = "OCM2000-"; Layer = 9; Massstab = "1:2'000'000"; }
    			if (FilepathPrefix.contains("/8/")) {Prefix = "OCM3000-"; Layer = 8; Massstab = "1:3'000'000"; }
    			if (FilepathPrefix.contains("/7/")) {Prefix = "OCM7000-"; Layer = 7; Massstab = "1:7'000'000"; }
    			if (FilepathPrefix.contains("/6/")) {Prefix = "OC14000-"; Layer = 6; Massstab = "1:14'000'000"; }
    			if (FilepathPrefix.contains("/5/")) {Prefix = "OC28000-"; Layer = 5; Massstab = "1:28'000'000"; }
    			if (FilepathPrefix.contains("/4/")) {Prefix = "OC55000-"; Layer = 4; Massstab = "1:55'000'000"; }
    			if (FilepathPrefix.contains("/3/")) {Prefix = "OC99999-"; Layer = 3; Massstab = "1:111'000'000"; }
    		}
    		
    		// Fallback for unrecognized paths: the OpenStreetMap code with level 0 and an empty
    		// scale.
    		if (!KarteGedefiniert) {
    			DateiFormat = "AL";
    			szCopyright = "Unknow map";
    			Prefix = "OSM0054-"; Layer = 0; Massstab = "";
    		}

		}
		
		/**
		 * Builds a short display label from MType followed by Massstab; codes that match no branch
		 * get the generic "Map " prefix.
		 */
		public String GetMapShortInfo() {
			String Ziel = "";
			if (MType == "ST") Ziel = "SwissTopo "+ Massstab; 
			else if (MType == "DE") Ziel = "Topo Germany "+ Massstab; 
			else if (MType == "AT") Ziel = "Topo Austria "+ Massstab; 
			else if (MType == "HF") Ziel = "Hallwag "+ Massstab; 
			else if (MType == "AL") Ziel = "Openstreet "+ Massstab; 
			else if (MType == "AC") Ziel = "Opentopo "+ Massstab; 
			else if (MType == "MH") Ziel = "Map "+ Massstab; 
			else Ziel = "Map "+ Massstab; 
			return Ziel;
		}
		
		
		
}
