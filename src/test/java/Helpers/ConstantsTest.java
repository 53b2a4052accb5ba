package Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.CyvaTra.CyvaTra;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

	@Test
	public void storedPasswordIsReadAtStartAndSentAsTheKuPwTheServerChecks() {
		CyvaTra app = CyvaTra.getInstance();
		// No password is stored before the put below, so none is read at start.
		assertEquals("", app.globalRef.Passwort);
		// as the login screen stores account testuser (KuId 2310, password geheim123)
		app.getSharedPreferences("com.CyvaTra.prefs", 0).edit().putString("KuId", "2310")
				.putString("Passwort", Constants.Verschluesseln("geheim123", Constants.tryParseInt("2310"))).commit();
		// onCreate is called again so it reads the preferences written above.
		app.onCreate();
		assertEquals("geheim123", app.globalRef.Passwort);
		// sha256sum of "2310:geheim123"
		assertEquals("a47a09d9a1f3ec1376b8a272d96e94c3e05474af40148bf7d1f4c1994c6cae4c",
				Constants.PwVerschluesselnFuerAspx(app.globalRef.KuId, app.globalRef.Passwort));
	}

	@Test
	public void parsersAndTimeHelpersWithWhatTheirCallersPass() {
		// server fields: PrZeit "%.2f", PrModify seconds, the sync flags; the Geoid EditText, signed or empty
		assertEquals(2.5, Constants.tryParseDouble("2.50", 0), 0);
		assertEquals(1712345678L, Constants.tryParseLong("1712345678", 0));
		assertTrue(Constants.StringToBoolean("1"));
		assertFalse(Constants.StringToBoolean("0"));
		assertEquals(-12, Constants.tryParseInt("-12"));
		assertEquals(0, Constants.tryParseInt(""));
		// OVERLAY_LASTUPDATE as sent; index 5 is WildApp_CH
		CyvaTra.getInstance().globalRef.OverlayLastUpdate = "120@121@122@123@124@125@126@";
		// Fields count from 0 over the @-separated values: 120 is index 0 and 125 is index 5.
		assertEquals(125, Constants.extractOverlayLastUpdate(5));
		// tour times in hours
		assertEquals("2\u00BD", Constants.DezimalZeitInHHBruch(2.5));
		assertEquals("\u00BC", Constants.DezimalZeitInHHBruch(0.25));
		assertEquals("1:30:00", Constants.DezimalZeitInHHMMSS(1.5));
		// tile stamps in months since January 2015, modify times in seconds, LastServerLogin as a day
		assertEquals(ChronoUnit.MONTHS.between(YearMonth.of(2015, 1), YearMonth.now()), Constants.monateSeit2015());
		// The 2-second tolerance covers the time between the two clock reads.
		assertEquals(Instant.now().getEpochSecond(), Constants.secSeit1970(), 2);
		assertEquals(LocalDate.now().toString(), Constants.zeitJetzt("yyyy-MM-dd"));
	}
}
