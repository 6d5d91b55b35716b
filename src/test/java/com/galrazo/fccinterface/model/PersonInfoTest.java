/*
 * Writes a PersonInfo holding a class list and a child with its own parent list into a Parcel,
 * reads it back through CREATOR, and checks that the nested child and parent values survive.
 */
package com.galrazo.fccinterface.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** A profile handed between components as a Parcel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PersonInfoTest {
	@Test
	public void profileWithChildrenSurvivesAParcel() {
		RelevantChildren child = new RelevantChildren("c1", "陈小明", "2020-01-01", "妈妈", 1, "", 0,
				Arrays.asList(new RelevantParent("10004", "陈妈妈", "妈妈", "13800000004")));
		PersonInfo info = new PersonInfo("10004", "1001", "陈妈妈", 3, "", 1, "", "", "", "",
				Arrays.asList(new RelevantClass("1", "大一班")), Arrays.asList(child));
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		// Rewinds the parcel so CREATOR reads from the first written value rather than from the
		// end.
		parcel.setDataPosition(0);
		PersonInfo back = PersonInfo.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("陈小明", back.getChildreninfo().get(0).getChildname());
		assertEquals("10004", back.getChildreninfo().get(0).getParentinfo().get(0).getUid());
	}
}
