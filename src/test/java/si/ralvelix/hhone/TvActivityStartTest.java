/*
 * Checks the first moment of a TV launch: before any room is found, the body holds the loading
 * page and network discovery is already running.
 */
package si.ralvelix.hhone;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.ralvelix.hhone.fragments.LoadingFragment;
import si.ralvelix.hhone.singleton.NetworkCommunication;

@RunWith(RobolectricTestRunner.class)
public class TvActivityStartTest {

    @Test
    public void startShowsLoadingPageAndStartsDiscovery() throws Exception {
        try (AppRun<TvActivity> run = AppRun.tv()) {
            assertTrue(run.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_body) instanceof LoadingFragment);
            assertTrue(NetworkCommunication.getInstance().isDiscoveryRunning);
        }
    }
}
