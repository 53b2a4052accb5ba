/*
 * Starts the app from its launcher through AppTestBase and checks that the map has its five
 * toolbar buttons and that id_7021 is visible. It then checks that clicking id_7021 starts
 * SuchenMenu, whose first row is titled with sz_Touren_.
 */
package com.CyvaTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.CyvaTra.SuchenMenu.SuchenMenu;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

	@Test
	public void startsOnTheMapWithItsToolbarAndOpensTheMainMenu() {
		starteApp();
		for (int id : new int[] {R.id.id_7000, R.id.id_7002, R.id.id_7003, R.id.id_7004, R.id.id_7021}) {
			assertNotNull("toolbar button " + karte.getResources().getResourceEntryName(id), karte.findViewById(id));
		}
		assertEquals(View.VISIBLE, karte.findViewById(R.id.id_7021).getVisibility());

		// geoeffnet opens only a screen that was already started for a result, so the click must
		// come first.
		karte.findViewById(R.id.id_7021).performClick();
		SuchenMenu menu = geoeffnet(karte, SuchenMenu.class);
		assertEquals(text(R.string.sz_Touren_), ((android.widget.TextView) menu.getListAdapter().getView(0, null, menu.getListView()).findViewById(R.id.TextTitel)).getText().toString());
	}
}
