/*
 * Plain mutable record of map fields: title, map type, scale, prefix, path up to zoom, tile count,
 * layer, logo and tour kind, plus a header flag. The instance initializer runs for every
 * constructor, so each string starts empty, each number zero and newTitel false, never null.
 */
package Records;

@SuppressWarnings("UnusedDeclaration")
public class AlleKartenLoeschenRecord {
	@SuppressWarnings("UnusedDeclaration")
	public boolean newTitel;
	@SuppressWarnings("UnusedDeclaration")
	public String Titel;
	@SuppressWarnings("UnusedDeclaration")
	public String KartenTyp;
	@SuppressWarnings("UnusedDeclaration")
	public String Massstab;
	@SuppressWarnings("UnusedDeclaration")
	public String Prefix;
	@SuppressWarnings("UnusedDeclaration")
	public String PathBisZoom;
	@SuppressWarnings("UnusedDeclaration")
	public int AnzahlKacheln;
	@SuppressWarnings("UnusedDeclaration")
	public int Layer;
	@SuppressWarnings("UnusedDeclaration")
	public String Logo;
	@SuppressWarnings("UnusedDeclaration")
	public String TourenArt;

	{
		newTitel = false;
		Titel = "";
		KartenTyp = "";
		Massstab = "";
		Prefix = "";
		PathBisZoom = "";
		AnzahlKacheln = 0;
		Layer = 0;
		Logo = "";
		TourenArt = "";
	}
}
