/*
 * Checks the first screen after start: a pager over two photos, showing page 0 with the caption
 * "Harbour at dawn".
 */
package com.velterix.caption;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends RunningApp {
	@Test
	public void opensOnTheNewestPhotoWithItsCaption() {
		assertEquals(2, pager().getAdapter().getCount());
		assertEquals(0, pager().getCurrentItem());
		assertEquals("Harbour at dawn", text(R.id.caption));
	}
}
