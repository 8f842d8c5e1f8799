package com.brisalio.autour.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.autour.db.Annotation;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.web.ui.AnnotationBubble;
import com.brisalio.autour.web.ui.ImageScroller;
import com.brisalio.autour.web.ui.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.Device;

/**
 * The map, from the app's start, through the local server's map calls: the shipped market map
 * (160x120) shown 320x240, so at twice its size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LocalApi.PageScripts.class)
public class MapTest extends LocalApi.Case
{
	private MapView map;

	/** The centres of the markers (the map's image views but the user's), in the map. */
	private List<String> markers()
	{
		List<String> centres = new ArrayList<String>();
		for (int i = 0; i < map.getChildCount(); i++)
		{
			View v = map.getChildAt(i);
			if (v.getClass().getEnclosingClass() == MapView.class && !(v instanceof ImageScroller))
				centres.add(((v.getLeft() + v.getRight()) / 2) + "," + ((v.getTop() + v.getBottom()) / 2));
		}
		java.util.Collections.sort(centres);
		return centres;
	}

	/** The bubble's title (hidden when empty, as a stored annotation's is) and text, if shown. */
	private String bubble()
	{
		AnnotationBubble bubble = map.getBubble();
		if (bubble.getParent() == null)
			return null;
		ViewGroup texts = (ViewGroup) LocalApi.find(bubble, TextView.class).getParent();
		TextView title = (TextView) texts.getChildAt(0);
		TextView text = (TextView) ((ViewGroup) texts.getChildAt(1)).getChildAt(0);
		return (title.getVisibility() == View.VISIBLE ? title.getText() : "") + "|" + text.getText();
	}

	@Test
	public void mapShowsItsMarkersBubbleNavigatorAndTheHostsLocation() throws Exception
	{
		assertEquals("200 ", app.get("map?bubble=true&title_style_color=ffcc00&title_style_face=serif&title_style_size=14"
				+ "&text_style_color=336699&text_style_face=monospace&text_style_size=10&text_style_lines=2"
				+ "&background_normal=./images/market.png&disclosure_normal=./images/cheese.png"
				+ "&background_inset_top=4&background_inset_left=6&background_inset_bottom=8&background_inset_right=6"));
		assertEquals("200 ", app.get("map?name=market_map&visible=true&x=0&y=0&width=320&height=240&annotation_navigator=true"));
		map = LocalApi.find(app.web.getWindow().getDecorView(), MapView.class);
		app.host.step();
		assertEquals(new Rect(0, 0, 320, 240), new Rect(map.getLeft(), map.getTop(), map.getRight(), map.getBottom()));
		// shown again without its rectangle: refused, and the map stays where it was
		assertTrue(app.get("map?visible=true").startsWith("400"));
		app.host.step();
		assertEquals(new Rect(0, 0, 320, 240), new Rect(map.getLeft(), map.getTop(), map.getRight(), map.getBottom()));
		// the bakery at 120,90 and the cheese stand at 40,30 of the map image
		assertEquals("[240,180, 80,60]", markers().toString());

		// a tap on the cheese stand's marker, then the navigator's right arrow (wrapping around)
		ImageScroller image = LocalApi.find(map, ImageScroller.class);
		app.host.touch(80, 60);
		app.host.step();
		assertEquals("|The cheese stand", bubble());
		assertTrue(image.isZoomed());
		LinearLayout navigator = (LinearLayout) LocalApi.find(map, ImageButton.class).getParent();
		assertEquals("The cheese stand", ((TextView) navigator.getChildAt(1)).getText().toString());
		assertTrue(navigator.getHeight() >= 40);
		navigator.getChildAt(2).performClick();
		app.host.step();
		assertEquals("|The bakery", bubble());
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) LocalApi.find(map.getBubble(), TextView.class).getParent()).getChildAt(1)).getChildAt(0);
		assertEquals(0xff336699, text.getCurrentTextColor());
		assertEquals(2, text.getMaxLines());
		assertEquals(6, map.getBubble().getBackgroundImageContentInsetLeft());

		// the map by id, then by an annotation, which is selected: a tap on its bubble runs its link
		long mapId = Datastore.get_map("market_map").uid;
		assertEquals("200 ", app.get("map?id=" + mapId));
		app.host.step();
		assertEquals(null, bubble());
		List<Annotation> notes = new ArrayList<Annotation>();
		Datastore.get_annotations_by_map(notes, mapId);
		Annotation bakery = "The bakery".equals(notes.get(0).text.get("en")) ? notes.get(0) : notes.get(1);
		assertEquals("200 ", app.get("map?annotation=" + bakery.uid));
		app.host.step();
		assertEquals("|The bakery", bubble());
		app.host.touch((map.getBubble().getLeft() + map.getBubble().getRight()) / 2, (map.getBubble().getTop() + map.getBubble().getBottom()) / 2);
		assertEquals(1, LocalApi.scripts("openStop('102')").size());

		// the page's own annotations, in world bounds that are the map's longitudes and latitudes
		String pin = Long.toString(Datastore.get_file("images/pin.png").uid);
		assertEquals("200 ", app.get("map?name=market_map&set_annotations=" + android.net.Uri.encode("[{\"image\":\"" + pin + "\",\"position\":\"20,10\",\"title\":{\"en\":\"Wine\"}}]")));
		assertEquals("200 ", app.get("map?add_annotations=" + android.net.Uri.encode("[{\"image\":\"" + pin + "\",\"position\":\"140,110\",\"title\":{\"en\":\"Tarts\"}}]")));
		app.host.step();
		assertEquals("[280,220, 40,20]", markers().toString());

		Device.install();
		Device.standAt(45.0, 5.0, 0);
		assertEquals("200 ", app.get("map?x1=4&y1=46&x2=6&y2=44&gps=true"));
		app.host.step();
		ImageView user = null;
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).getClass() == ImageView.class)
				user = (ImageView) map.getChildAt(i);
		assertEquals(View.VISIBLE, user.getVisibility());
		assertEquals("160,120", ((user.getLeft() + user.getRight()) / 2) + "," + ((user.getTop() + user.getBottom()) / 2));
		// a device set to French still answers with decimal points
		java.util.Locale.setDefault(java.util.Locale.FRANCE);
		assertEquals("200 { 'latitude' : 45.000000, 'longitude' : 5.000000, 'accuracy' : 0.000000 }", app.get("map?get_gps_location=true"));
		assertEquals("200 ", app.get("map?focus_on_location=true"));
		app.host.step();
		assertTrue(image.isZoomed());
		assertEquals("160,120", ((user.getLeft() + user.getRight()) / 2) + "," + ((user.getTop() + user.getBottom()) / 2));
		assertEquals("200 ", app.get("map?gps=false"));
		assertNull(user.getParent());

		assertEquals("200 ", app.get("map?free=true"));
		assertNull(map.getParent());
		assertEquals("[]", markers().toString());
		assertEquals("400 ", app.get("map?name=none"));
	}
}
