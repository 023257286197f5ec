package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.solvazo.solvazo.MainActivity;

/**
 * Builds the engine when created and answers the user interface's update, tunnel and settings
 * channels with BridgeHandler kinds 0, 1 and 2.
 */
public class BaseActivity extends Activity {
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        VpnUtils.register(engine);
        MainActivity activity = (MainActivity) this;
        String[] channels = {"com.solvazo.solvazo/update", "com.solvazo.solvazo/tunnel", "com.solvazo.solvazo/settings"};
        for (int kind = 0; kind < channels.length; kind++) {
            new MessageChannel(engine.messenger, channels[kind], ChannelCodec.DEFAULT).setCallHandler(new BridgeHandler(activity, kind));
        }
    }
}
