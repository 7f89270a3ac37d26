/*
 * Builds a login form whose layout and widget IDs are looked up by resource name at runtime,
 * choosing a wizard or a standalone layout from a fragment argument. onCreate resolves the IDs,
 * onCreateView inflates the layout and sets the shared error flag when nothing is inflated, and
 * onViewCreated binds, localizes and optionally prefills the widgets. onActivityCreated then calls
 * update, which fills and locks or clears and unlocks the form from the login module's state.
 * Button clicks validate the fields before calling login, or call logout.
 */
package de.syritia.blaetterkatalog.android.bkapp.login.view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

/**
 * Login form, shown either standalone with a toolbar or as a wizard step.
 *
 * @see de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment
 */
public class LoginFragment
    extends AbstractWizardFragment
    implements View.OnClickListener {

  //==============================================
  // Constants
  //==============================================

  private static final String LOG_TAG = "LoginFragment";

  /**
   * Resource names, turned into integer IDs in onCreate through getIdentifier with the package
   * name; a name that cannot be found yields 0.
   */
  private static final String VIEW_ID_STANDALONE = "login_fragment";
  private static final String VIEW_ID_WIZARD = "wizard_fragment_login";
  private static final String VIEW_TOOLBAR_ID = "login_fragment_toolbar";
  private static final String VIEW_DESCRIPTION_ID = "login_fragment_text_description";
  private static final String VIEW_USERNAME_ID = "login_fragment_edit_username";
  private static final String VIEW_PASSWORD_ID = "login_fragment_edit_password";
  private static final String VIEW_LOGIN_ID = "login_fragment_button_login";
  private static final String VIEW_LOGOUT_ID = "login_fragment_button_logout";

  //==============================================
  // Fields
  //==============================================

  /**
   * Application framework instance.
   */
  private final AppModule mAppModule;

  /**
   * Indicator if fragment is used within a wizard activity.
   */
  public boolean mIsWizardFragment;

  /**
   * These stay 0 when onCreate skips the lookup because of an earlier error, and mViewToolbarId
   * also stays 0 in wizard mode.
   */
  private int mViewId;
  private int mViewToolbarId;
  private int mViewDescriptionTextId;
  private int mViewUsernameEditId;
  private int mViewPasswordEditId;
  private int mViewLoginButtonId;
  private int mViewLogoutButtonId;

  private View mRootView;

  private Toolbar mToolbar;
  private TextView mTextDescription;
  private EditText mEditUsername;
  private EditText mEditPassword;
  private Button mButtonLogin;
  private Button mButtonLogout;
  private int mImageCloseId;

  //==============================================
  // Constructors
  //==============================================

  public LoginFragment() {
    super();

    mAppModule = AppModule.getInstance();
  }

  //==============================================
  // Methods
  //==============================================

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle pSavedInstanceState) {
    super.onCreate(pSavedInstanceState);

    if (!mHasError) {
      // Requires arguments to be set on the fragment; a missing key counts as false and selects
      // the standalone layout.
      mIsWizardFragment = getArguments().getBoolean("argLoginIsWizard", false);

      if (mIsWizardFragment) {
        mViewId = getResources().getIdentifier(VIEW_ID_WIZARD, "layout", mPackageName);
      } else {
        mViewId = getResources().getIdentifier(VIEW_ID_STANDALONE, "layout", mPackageName);
        // Only the standalone layout has its toolbar ID resolved, so onViewCreated builds a
        // toolbar only in that mode.
        mViewToolbarId = getResources().getIdentifier(VIEW_TOOLBAR_ID, "id", mPackageName);
      }

      mViewDescriptionTextId = getResources().getIdentifier(VIEW_DESCRIPTION_ID, "id", mPackageName);
      mViewUsernameEditId = getResources().getIdentifier(VIEW_USERNAME_ID, "id", mPackageName);
      mViewPasswordEditId = getResources().getIdentifier(VIEW_PASSWORD_ID, "id", mPackageName);
      mViewLoginButtonId = getResources().getIdentifier(VIEW_LOGIN_ID, "id", mPackageName);
      mViewLogoutButtonId = getResources().getIdentifier(VIEW_LOGOUT_ID, "id", mPackageName);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reset first so that a failed inflate returns null instead of a view left over from an
    // earlier call.
    mRootView = null;

    // An ID of 0 means no layout was resolved, so inflation is skipped and the error flag below is
    // set.
    if (mViewId != 0) {
      mRootView = inflater.inflate(mViewId, container, false);
    }

    if (mRootView == null) {
      Log.e(LOG_TAG, "Could not find view by id: " + mViewId);
      mHasError = true;
    }

    return mRootView;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (!mHasError) {
      // Both conditions are needed: wizard mode has no toolbar, and an unresolved toolbar name
      // leaves the ID at 0.
      if (!mIsWizardFragment && mViewToolbarId > 0) {
        View tmpView = view.findViewById(mViewToolbarId);

        if (tmpView instanceof Toolbar) {
          mToolbar = (Toolbar) tmpView;

          mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);
          Drawable toolbarIcon;
  
          // getDrawable with a theme argument exists only from Lollipop (API 21), so older devices
          // use the single-argument form.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbarIcon = getResources().getDrawable ( mImageCloseId );
          } else {
            toolbarIcon = getResources().getDrawable( mImageCloseId, null);
          }

          if (toolbarIcon != null) {
            toolbarIcon.setVisible(false, true);
            mToolbar.setNavigationIcon(toolbarIcon);
          }

          // The navigation button closes the form by calling the base class's removeFromParent.
          mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              removeFromParent();
            }
          });

          if (mFragmentTitle != null && !mFragmentTitle.isEmpty()) {
            mToolbar.setTitle(mFragmentTitle);
          }
        }
      }

      // Each widget is bound only when the found view has the expected type; otherwise its field
      // stays null, and update checks each field for null before using it.
      View tmpView = view.findViewById(mViewDescriptionTextId);
      if (tmpView instanceof TextView) {
        mTextDescription = (TextView) tmpView;
        mTextDescription.setText(mAppModule.provideLocalizationModule().translate("login.fragment.text.description.text"));
      }

      tmpView = view.findViewById(mViewUsernameEditId);
      if (tmpView instanceof EditText) {
        mEditUsername = (EditText) tmpView;
        mEditUsername.setHint(mAppModule.provideLocalizationModule().translate("login.fragment.edit.username.hint"));
      }

      tmpView = view.findViewById(mViewPasswordEditId);
      if (tmpView instanceof EditText) {
        mEditPassword = (EditText) tmpView;
        mEditPassword.setHint(mAppModule.provideLocalizationModule().translate("login.fragment.edit.password.hint"));
        // Sets the default typeface explicitly so the password field uses it whatever the layout's
        // input type would choose.
        mEditPassword.setTypeface(Typeface.DEFAULT);
      }

      tmpView = view.findViewById(mViewLoginButtonId);
      if (tmpView instanceof Button) {
        mButtonLogin = (Button) tmpView;
        mButtonLogin.setText(mAppModule.provideLocalizationModule().translate("login.fragment.btn.login"));
        mButtonLogin.setOnClickListener(this);
      }

      tmpView = view.findViewById(mViewLogoutButtonId);
      if (tmpView instanceof Button) {
        mButtonLogout = (Button) tmpView;
        mButtonLogout.setText(mAppModule.provideLocalizationModule().translate("login.fragment.btn.logout"));
        mButtonLogout.setOnClickListener(this);
      }

      // Prefills only when both keys are present; a username argument without a password argument,
      // or the reverse, is ignored.
      if (getArguments().containsKey("loginUsername") && getArguments().containsKey("loginPassword")) {
        if (mEditUsername != null) {
          mEditUsername.setText(getArguments().getString("loginUsername"));
        }

        if (mEditPassword != null) {
          mEditPassword.setText(getArguments().getString("loginPassword"));
        }
      }

      if (mEditUsername != null) {
        mEditUsername.requestFocus();
      }
    }
  }

  /**
   * Fills and enables or disables the form depending on the current login state.
   */
  public void update() {
    // Logged in: both fields show the current user's credentials and are locked, and only logout
    // is enabled. Logged out: both fields are emptied and editable, and only login is enabled.
    if (mAppModule.provideLoginModule().isLoggedIn()) {
      if (mEditUsername != null) {
        mEditUsername.setText(mAppModule.provideLoginModule().getCurrentUser().getUsername());
        mEditUsername.setEnabled(false);
      }

      if (mEditPassword != null) {
        mEditPassword.setText(mAppModule.provideLoginModule().getCurrentUser().getPassword());
        mEditPassword.setEnabled(false);
      }

      if (mButtonLogin != null) {
        mButtonLogin.setEnabled(false);
      }

      if (mButtonLogout != null) {
        mButtonLogout.setEnabled(true);
      }
    } else {
      if (mEditUsername != null) {
        mEditUsername.setText("");
        mEditUsername.setEnabled(true);
      }

      if (mEditPassword != null) {
        mEditPassword.setText("");
        mEditPassword.setEnabled(true);
      }

      if (mButtonLogin != null) {
        mButtonLogin.setEnabled(true);
      }

      if (mButtonLogout != null) {
        mButtonLogout.setEnabled(false);
      }
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // update runs only when no earlier lifecycle step flagged an error, so a failed inflate leaves
    // the login module unqueried.
    if (!mHasError) {
      update();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validateArguments() throws InvalidFragmentArgumentsException {
    // nothing to do.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onClick(View v) {
    // Clicks are dispatched by comparing the view's ID with the button IDs resolved in onCreate; a
    // null view is ignored.
    if (v != null && v.getId() == mViewLoginButtonId) {
      boolean myHasError = false;

      // Both fields are checked before deciding, so an empty username and an empty password each
      // get their own error message at once; for example, an empty username with a filled password
      // shows only the username error and skips login.
      if (mEditUsername == null || mEditUsername.getText() == null || mEditUsername.getText().toString().isEmpty()) {
        myHasError = true;
        if (mEditUsername != null) {
          mEditUsername.setError(mAppModule.provideLocalizationModule().translate("login.error.username.empty"));
        }
      }

      if (mEditPassword == null || mEditPassword.getText() == null || mEditPassword.getText().toString().isEmpty()) {
        myHasError = true;
        if (mEditPassword != null) {
          mEditPassword.setError(mAppModule.provideLocalizationModule().translate("login.error.password.empty"));
        }
      }

      // Reached only when both fields are non-null and non-empty, so the calls here cannot hit a
      // null field.
      if (!myHasError) {
        mAppModule.provideLoginModule().login(mEditUsername.getText().toString(), mEditPassword.getText().toString());
      }
    } else if (v != null && v.getId() == mViewLogoutButtonId) {
      // Logout passes the text of the username field together with the "bkudid" value from the
      // settings module.
      mAppModule.provideLoginModule().logout(mEditUsername.getText().toString(), mAppModule.provideSettingsModule().getSetting("bkudid"));
    }
  }
}
