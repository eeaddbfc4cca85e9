package mx.nortenor.copatsa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class inicioTest {

    @Test
    public void openingTheAppStartsTheService() {
        // setup() runs onCreate, which must start MyService; the check reads the next started
        // service.
        Robolectric.buildActivity(inicio.class).setup();
        assertEquals(MyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
