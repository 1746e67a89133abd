/*
 * Starts with effects on and swaps MicroEmulator's device for a proxy that counts vibrate calls.
 * It then checks the title track, the level 0 track, and that a ninja's blow on the hero vibrates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Job 16: the title's and the world's music through MMAPI, a vibration when the hero is struck. */
public class MusicTest {

    private static boolean plays(String track) throws Exception {
        // A track counts as playing when its name is among GameUtil's cachedNames and GameUtil
        // holds a player.
        return Arrays.asList((Object[]) Phone.get("GameUtil", "cachedNames")).contains(track)
                && Phone.get("GameUtil", "player") != null;
    }

    @Test
    public void musicPlaysAndABlowVibrates() throws Exception {
        Phone.startToMenu(true);
        // the phone's device, with its vibrations counted
        final int[] vibrations = {0};
        final Device device = DeviceFactory.getDevice();
        // DeviceFactory's static device field is replaced by reflection. The proxy passes every
        // call on to the real device, so vibrate calls are counted while the behaviour stays the
        // same.
        Field current = DeviceFactory.class.getDeclaredField("device");
        current.setAccessible(true);
        current.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations[0]++;
                        }
                        return method.invoke(device, args);
                    }
                }));
        assertTrue(plays("temploSky.mid"));

        final Object hero = Phone.get(Phone.play(0), "player");
        assertTrue(plays("bosque.mid"));
        // Checking for zero before the blow ties the count to the hit, not to the start of the
        // level.
        assertEquals(0, vibrations[0]);
        Phone.set(hero, "x", 850);
        Phone.await("a ninja's blow", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(hero, "health") < 50;
            }
        }, 15000);
        assertTrue(vibrations[0] > 0);
    }
}
