package flipboard.activities;

import android.os.Bundle;

import flipboard.gui.section.SectionFragment;
import flipboard.service.Account;
import flipboard.service.Section;

/** The launcher: the user's home section, fetched from the content service, as pages (SectionFragment). */
public class HomeActivity extends BaseActivity {
    public static final String HOME_SECTION_ID = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account user = handler.getUser();
        if (user.findSection(HOME_SECTION_ID) == null) {
            user.addSection(new Section(HOME_SECTION_ID, "home", null, "flipboard", null, false));
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SectionFragment()).commit();
        }
    }

    @Override
    public Section getSection() {
        return handler.getUser().findSection(HOME_SECTION_ID);
    }
}
