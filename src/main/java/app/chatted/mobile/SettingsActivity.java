/*
 * Lets the user view and change the server address, starting from the stored normalized URL. Save
 * validates the entry with ServerConfig.normalize. On failure it marks the field; otherwise it
 * stores the URL, shows a toast, returns RESULT_OK and closes. Reset clears the stored value and
 * fills in the default text, but leaves the screen open without setting a result.
 */
package app.chatted.mobile;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public final class SettingsActivity extends AppCompatActivity {
    private EditText serverUrlInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SystemBarInsets.apply(this, findViewById(R.id.settings_root), 8);

        serverUrlInput = findViewById(R.id.server_url_input);
        Button saveButton = findViewById(R.id.save_button);
        Button resetButton = findViewById(R.id.reset_button);
        TextView versionText = findViewById(R.id.version_text);

        serverUrlInput.setText(ServerConfig.getServerUrl(this));
        // Shows the app version and the compatible server version, both taken from build
        // constants.
        versionText.setText("C!HATTED! Android " + BuildConfig.VERSION_NAME + " \u00b7 " + BuildConfig.COMPATIBLE_SERVER_VERSION);

        saveButton.setOnClickListener(view -> {
            view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            save();
        });
        resetButton.setOnClickListener(view -> {
            view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            ServerConfig.reset(this);
            serverUrlInput.setText("https://chat.example/chatted/");
            // Moves the cursor to the end of the default text.
            serverUrlInput.setSelection(serverUrlInput.length());
        });
    }

    private void save() {
        // Normalizing here lets an invalid entry show an inline error instead of triggering the
        // exception saveServerUrl throws.
        String normalized = ServerConfig.normalize(serverUrlInput.getText().toString());
        if (normalized == null) {
            serverUrlInput.setError(getString(R.string.invalid_server_url));
            serverUrlInput.requestFocus();
            return;
        }
        ServerConfig.saveServerUrl(this, normalized);
        // The toast reuses the Save label text.
        Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
