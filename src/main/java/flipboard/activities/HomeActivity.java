/*
 * The launcher screen: on first creation it puts a SectionFragment in the content frame, and
 * getSection supplies the section that the fragment shows.
 */
package flipboard.activities;

import android.os.Bundle;

import flipboard.gui.section.SectionFragment;
import flipboard.service.Section;

/**
 * The launcher: a section of the user's, fetched from the content service, as pages
 * (SectionFragment). The section is the home section, or the one named by "sid" (SectionNavigator).
 */
public class HomeActivity extends BaseActivity {
    private static final String HOME_SECTION_ID = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the fragment manager brings back the existing fragment, so adding one
        // again would stack a second.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SectionFragment()).commit();
        }
    }

    @Override
    public Section getSection() {
        String sid = getIntent().getStringExtra("sid");
        // Runs getOrCreateSection on every call; when the "sid" extra is missing, the home id is
        // used.
        return flipboardManager.getUser().getOrCreateSection(sid != null ? sid : HOME_SECTION_ID, null, null, "flipboard", null, false);
    }
}
