package com.pelnevex;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelnevex.ui.launcher.LauncherActivity;
import com.pelnevex.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheLoginForm() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.getClazz().getName(), next.getComponent().getClassName());
        assertNull("one login screen, not two", shadowOf(launcher).getNextStartedActivity());

        Activity login = Robolectric.buildActivity(LoginActivity.getClazz(), next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(login.findViewById(R.id.username) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        assertNotNull(login.findViewById(R.id.login_button));
    }

    @Test
    public void everyResourceHasTheIdOfRJava() throws Exception {
        int checked = 0;
        for (Class<?> r : new Class<?>[]{R.class, com.pelnevex.common.R.class}) {
            for (Class<?> type : r.getClasses()) {
                for (Field field : type.getFields()) {
                    if (field.getType() != int.class || type.getSimpleName().equals("styleable")) {
                        continue;
                    }
                    int id = RuntimeEnvironment.getApplication().getResources()
                            .getIdentifier(field.getName(), type.getSimpleName(), "com.pelnevex");
                    if (id != 0) {
                        assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                        checked++;
                    }
                }
            }
        }
        assertTrue(checked > 0);
    }
}
