package mx.nortenor.copatsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private HttpServer server;
    private ServiceController<MyService> service;
    /**
     * The server's handler thread writes this list while the test thread reads it, so it must be
     * thread-safe.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Opens the app and runs the service that it asks for, as Android would. */
    static ServiceController<MyService> openApp() {
        Robolectric.buildActivity(inicio.class).setup();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 1 stands for the first start, which Android delivers after inicio asks for the
        // service.
        return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper until done holds, for at most ms milliseconds. */
    static void idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // This never fails on timeout, so callers assert afterwards; a supplier that is always
        // false just waits the full time.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void serve(int status, String body) throws Exception {
        // Listens on loopback port 80, where the tests expect MyService's requests to arrive.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The service starts only after the server listens, so its first request is answered.
        service = openApp();
    }

    @After
    public void stopServer() {
        service.destroy();
        server.stop(0);
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static String text(int id) {
        return shadowOf(notifications()).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void pollsAndNotifiesEachUnseenDocument() throws Exception {
        // Only entries with visto "0" notify: notification 1 comes from the first entry and 2 from
        // the third, while the seen second entry is skipped.
        serve(200, "{\"notificacion\":["
                + "{\"visto\":\"0\",\"idrequisicion\":5,\"idnomina\":7,\"iddestajo\":0},"
                + "{\"visto\":\"1\",\"idrequisicion\":3,\"idnomina\":0,\"iddestajo\":0},"
                + "{\"visto\":\"0\",\"idrequisicion\":0,\"idnomina\":0,\"iddestajo\":4}]}");
        idleUntil(() -> shadowOf(notifications()).size() == 2, 10000);

        // Exactly one POST, with the form body iduser=49.
        assertEquals(List.of("POST /app/leer_not.php iduser=49"), requests);
        assertEquals(2, shadowOf(notifications()).size());
        assertEquals("Verifica tus nominas .", text(1));
        assertEquals("Verifica tus destajos .", text(2));
        // Tapping notification 2 must open inicio.
        shadowOf(notifications()).getNotification(2).contentIntent.send();
        assertEquals(inicio.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondStartAddsNoPollAndStopEndsPolling() throws Exception {
        serve(200, "{\"notificacion\":[]}");
        // A second start must not add a poll, so there is still one request a second later.
        service.startCommand(0, 2);
        idleUntil(() -> false, 1000);
        assertEquals(1, requests.size());
        service.destroy();
        // After destroy, no further request may arrive within 30 seconds.
        idleUntil(() -> false, 30000);
        assertEquals(1, requests.size());
    }

    @Test
    public void failedRequestShowsConnectionError() throws Exception {
        serve(500, "");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("Error de conexion", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bodyThatIsNotTheJsonEndsSilently() throws Exception {
        serve(200, "<html>no</html>");
        idleUntil(() -> !requests.isEmpty(), 10000);
        // Waits one more second so that a retry or a late notification would show.
        idleUntil(() -> false, 1000);
        assertEquals(1, requests.size());
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
