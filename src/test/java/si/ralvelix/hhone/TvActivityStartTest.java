package si.ralvelix.hhone;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.ralvelix.hhone.device.Device;
import si.ralvelix.hhone.fragments.LoadingFragment;
import si.ralvelix.hhone.singleton.NetworkCommunication;

@RunWith(RobolectricTestRunner.class)
public class TvActivityStartTest {

    @Test
    public void startShowsLoadingPageAndStartsDiscovery() {
        Device.boot(true);

        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();

        Fragment body = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
        assertTrue(body instanceof LoadingFragment);
        assertTrue(NetworkCommunication.getInstance().isDiscoveryRunning);
        NetworkCommunication.getInstance().isExitRequired = true;
    }
}
