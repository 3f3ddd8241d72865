package com.quadaza.mowbly.android.feature;

import static com.quadaza.mowbly.android.AppHost.call;
import static com.quadaza.mowbly.android.feature.PageBridgeTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How FeatureBinder.invoke finds a method, and answers the page when it can't or the method fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class DispatchTest {

	@Before
	public void newProcess() throws ReflectiveOperationException {
		AppHost.newProcess();
	}

	@Test
	public void anUnknownFeatureOrMethodAnswersAnError() {
		AppRunner app = new AppRunner();
		assertEquals(json("{'code':0,'error':{'message':'Unknown method maps.show'}}"), call(app, "maps", "show", "{}")[0]);
		assertEquals(json("{'code':0,'error':{'message':'Unknown method page.fly'}}"), call(app, "page", "fly", "{}")[0]);
	}

	@Test
	public void aMethodThatThrowsAnswersItsErrorToThePage() {
		String callback = call(new AppRunner(), "accountmanager", "addAccount", json("{'account':{}}"))[1];
		assertTrue(callback, callback.contains(json("{'code':0,'error':{'message':'Cannot invoke")));
	}

	@Test
	public void aCallbackMethodAnswersLaterThroughTheCallbackIdItIsGiven() {
		AppRunner app = new AppRunner();
		call(app, "accountmanager", "addAccount", json("{'account':{'username':'asha','password':'asha123'}}"));
		call(app, "accountmanager", "addAccount", json("{'account':{'username':'ravi','password':'ravi123'}}"));
		String callback = call(app, "accountmanager", "deleteAccount", json("{'username':'ravi'}"))[1];
		assertTrue(callback, callback.endsWith(json(", {'code':1}, false);")));
	}
}
