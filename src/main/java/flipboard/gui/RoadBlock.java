/*
 * A roadblock for one metered service. setService fills the logo and message with the service's
 * display name, the three click setters wire the logo, subscribe and sign-in views, and
 * setExitPath reports how the user left. It looks up its child views by id, so its layout must be
 * inflated before any setter is called; a missing view makes the cast or the call fail.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;
import flipboard.model.ConfigService;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.MeteredView;
import flipboard.util.MeteringHelper;

/**
 * Shown instead of a metered item when the month's free items are used up: the service's name
 * (its logo), and buttons to subscribe or to sign in.
 */
public class RoadBlock extends LinearLayout implements MeteredView {
    /**
     * Null until setService is called; it is also sent as the exit event's target_id.
     */
    private String service;

    public RoadBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setService(String service) {
        this.service = service;
        ConfigService config = FlipboardManager.getInstance().getConfigService(service);
        // A service with no config entry shows its raw service id instead of a display name.
        String name = config == null ? service : config.displayName;
        ((TextView) findViewById(R.id.roadblock_logo)).setText(name);
        ((TextView) findViewById(R.id.roadblock_message)).setText(getResources().getString(R.string.roadblock_message, name));
    }

    public void setLogoClickListener(View.OnClickListener listener) {
        findViewById(R.id.roadblock_logo).setOnClickListener(listener);
    }

    public void setSubscribeClickListener(View.OnClickListener listener) {
        findViewById(R.id.roadblock_subscribe).setOnClickListener(listener);
    }

    public void setSignInClickListener(View.OnClickListener listener) {
        findViewById(R.id.roadblock_sign_in).setOnClickListener(listener);
    }

    @Override
    public ViewType getViewType() {
        return ViewType.roadblock;
    }

    /** Sent as a usage event: metering exit, with the view type and the path. */
    @Override
    public void setExitPath(MeteringHelper.ExitPath exitPath) {
        // The type is always "roadblock", taken from getViewType.
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.metering)
                .set(UsageEvent.CommonEventData.type, getViewType().name())
                .set(UsageEvent.CommonEventData.method, exitPath.name())
                .set(UsageEvent.CommonEventData.target_id, service)
                .submit();
    }
}
