package com.fenrilix.clouddrive.ui.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void showsTheLoginFormOfItsLayoutTag() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        LoginFragment fragment = (LoginFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertNotNull(fragment);
        assertSame(activity, fragment.getActivity());
        assertTrue(activity.findViewById(R.id.et_email).isShown());
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
    }
}
