package nl.gartelix.eventapp.Login;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;

/**
 * The launcher. Shows LoginFragment in R.id.loginContainer; the options menu leads to the
 * registration (PreRegisterFragment, then RegisterFragment), which ends in a login with the
 * returned key.
 */
public class LoginActivity extends AppCompatActivity implements LoginFragment.Callback, PreRegisterFragment.Callback, RegisterFragment.Callback {

    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginFragment = new LoginFragment();
        loginFragment.RegisterCallback(this);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.loginContainer, loginFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_register:
                PreRegisterFragment preRegisterFragment = new PreRegisterFragment();
                preRegisterFragment.RegisterCallback(this);
                openFragment(preRegisterFragment);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.loginContainer, fragment);
        // add it so you can go back to the login by tapping back
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Pops every registration screen, so LoginFragment is shown again with its view created.
     */
    private void backToLogin() {
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onLoginDone() {
        Intent intent = new Intent(this, EventAppActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * LoginFragment has shown the message; the user stays on the login screen.
     */
    @Override
    public void loginFailed(String message) {
        System.out.println("login failed: " + message);
    }

    @Override
    public void TicketCodeIsValid() {
        RegisterFragment registerFragment = new RegisterFragment();
        registerFragment.RegisterCallback(this);
        openFragment(registerFragment);
    }

    @Override
    public void NewUserRegistered() {
        backToLogin();
    }

    @Override
    public void DoneRegister(String ticketCode) {
        backToLogin();
        loginFragment.loginWithTicketcode(ticketCode);
    }
}
