package com.pelnevex.main;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInShowsRecentCustomersAndDrawer() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");

        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(5, list.getAdapter().getCount());
        TextView dealer = (TextView) main.findViewById(R.id.drawer_frame).findViewById(android.R.id.message);
        assertEquals("Maple Ridge Motors", dealer.getText().toString());
    }
}
