/*
 * Polls a web service every 30 seconds from a started Android service and raises a status-bar
 * notification for each unseen record it returns. The timer thread only posts an empty message to
 * a Handler on the main thread, which sends a POST. A 200 response goes to obtenerJson, which
 * calls one of three notification builders for each non-zero id in a record. The builders read
 * notificationManager, which onStartCommand assigns before it schedules the first poll.
 */
package mx.nortenor.copatsa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {

    private Context ctexto = this;
    /**
     * One Timer, and so one background thread, serves the whole process. onDestroy cancels only
     * the task, so the timer can take a new task when the service starts again.
     */
    private static Timer timer = new Timer();
    /**
     * Null until the first onStartCommand.
     */
    private TimerTask task;
    private NotificationManager notificationManager;
    SharedPreferences pref;
    String myPreferences = "MyPrefs";


    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // First poll runs at once, then every 30000 ms (30 s), on the one static Timer shared by
        // all instances. A later start of the same service adds no second task.
        if (task == null) {
            task = new mainTask();
            timer.scheduleAtFixedRate(task, 0, 30000);
        }


        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Stops further polls, but a request already in flight can still finish and post
        // notifications.
        task.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Throwing here means the service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private class mainTask extends TimerTask {
        public void run() {
            // Runs on the timer thread, so the message hands the work to toastHandler's thread
            // rather than doing it here.
            toastHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Built during field initialization with no explicit Looper, so it binds to the thread that
     * creates the service, the main thread, where the request and any Toast start.
     */
    private final Handler toastHandler = new Handler() {
        public void handleMessage(Message msg) {

            consultarNoti();

        }
    };

    //CONSULTA EL WEB SERVICES
    public void consultarNoti() {
        AsyncHttpClient client;
        RequestParams params;

//ENVIO DE PARAMETROS
        client = new AsyncHttpClient();
        params = new RequestParams();
        // Sent as a form field on every poll with a fixed value.
        params.put("iduser", 49);

        String url = "http://service.example/app/leer_not.php";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // onSuccess covers any 2xx status, but only 200 bodies are parsed and other
                // statuses are dropped silently.
                if (statusCode == 200) {
                    // Decodes with the platform default charset.
                    obtenerJson(new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Shown on each failed poll, so an unreachable server gives a toast every 30
                // seconds.
                Toast.makeText(ctexto, "Error de conexion", Toast.LENGTH_LONG).show();
            }


        });
    }

    public void obtenerJson(String resultado) {
        try {
            // Expects an object whose notificacion key holds an array. Any other shape, or a
            // missing key in an entry, throws JSONException and stops processing the remaining
            // entries.
            JSONArray jsonArray = new JSONObject(resultado).getJSONArray("notificacion");

            // Counts unseen entries only, and the running count is the notification id. Ids are
            // therefore 1, 2, 3... in array order and repeat on every poll, so each poll replaces
            // earlier notifications instead of stacking new ones.
            int contador = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);

                // Compared as a string, so visto must be exactly "0".
                if (temp.getString("visto").equals("0")) {
                    contador++;
                    
                    // An entry with both idrequisicion and idnomina non-zero posts two
                    // notifications under the same id, so the nomina one replaces the requisicion
                    // one.
                    if (temp.getInt("idrequisicion") != 0) {
                        mostrarNotificacionRequisicion(contador);
                    }

                    if (temp.getInt("idnomina") != 0) {
                        mostrarNotificacionNomina(contador);
                    }

                    if (temp.getInt("iddestajo") != 0) {
                        mostrarNotificacionDestajo(contador);
                    }

                }
            }


        } catch (JSONException e) {

        }

    }
// Notificacion para requisicion
    public void mostrarNotificacionRequisicion(int stackNum) {
        // Callers pass a count that is already incremented, so this is at least 1.
        if (stackNum > 0) {
            Intent i = new Intent(ctexto, inicio.class);
            // Request code 0 and flags 0 give all three kinds the same PendingIntent for inicio.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctexto, 0, i, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctexto)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("Nuevo Documentos")
                    .setAutoCancel(true)
                    .setContentText("Verifica tus  requisiciones.")
                    .setVibrate(new long[]{0L, 100L, 100L})
                    .setWhen(System.currentTimeMillis());


            Notification notif = builder.build();
            notificationManager.notify(stackNum, notif);
        }


    }
// Notificacion para nomina

    public void mostrarNotificacionNomina(int stackNum) {
        if (stackNum > 0) {
            Intent i = new Intent(ctexto, inicio.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(ctexto, 0, i, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctexto)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("Nuevo Documentos")
                    .setAutoCancel(true)
                    .setContentText("Verifica tus nominas .")
                    .setVibrate(new long[]{0L, 100L, 100L})
                    .setWhen(System.currentTimeMillis());


            Notification notif = builder.build();
            notificationManager.notify(stackNum, notif);
        }


    }
// Notificacion para destajos

    public void mostrarNotificacionDestajo(int stackNum) {
        if (stackNum > 0) {
            Intent i = new Intent(ctexto, inicio.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(ctexto, 0, i, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctexto)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("Nuevo Documentos")
                    .setAutoCancel(true)
                    .setContentText("Verifica tus destajos .")
                    .setVibrate(new long[]{0L, 100L, 100L})
                    .setWhen(System.currentTimeMillis());


            Notification notif = builder.build();
            // Destajo is checked last in obtenerJson, so when ids are shared this notification is
            // the one left showing.
            notificationManager.notify(stackNum, notif);
        }


    }


}
