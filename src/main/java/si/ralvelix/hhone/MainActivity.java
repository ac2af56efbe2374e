package si.ralvelix.hhone;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Phone entry screen.
 */
public class MainActivity extends AppCompatActivity
{
}
