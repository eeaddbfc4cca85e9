package mx.nortenor.copatsa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class inicio extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app only starts MyService here; no layout is set.
        startService(new Intent(this, MyService.class));
    }
}
