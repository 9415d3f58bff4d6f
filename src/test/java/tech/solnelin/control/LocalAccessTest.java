/*
 * Runs the app's local-access bridge actions against a controller process that it reaches over a
 * real network link. Class setup builds a network namespace and starts
 * controller.ControllerStandIn inside it with the UID and CODE used below. Each test then starts
 * the app, signs in through Harness, and drives local.configure, local.rpc, local.info and
 * local.forget as the page would. The tests check three things: a configuration is bound to the
 * current session, a wrong code fails the controller's proof, and an empty host makes the app look
 * for the controller through NSD, whose callbacks the test fires through Robolectric's shadow.
 */
package tech.solnelin.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.solnelin.control.Harness.app;
import static tech.solnelin.control.Harness.await;
import static tech.solnelin.control.Harness.call;
import static tech.solnelin.control.Harness.send;
import static tech.solnelin.control.Harness.signIn;
import static tech.solnelin.control.Harness.until;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class LocalAccessTest {
    static final String UID = "VORNI-TEST-01", CODE = "5ca1ab1e0ddba11c0ffee000", HOST = "10.89.0.2";
    static Process controller;

    /**
     * Waits for the script to end before returning, so each setup step is finished before the next
     * Java step runs.
     */
    static void sh(String script) throws Exception { new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor(); }

    /** The project's own test host: a network namespace behind a veth pair, the controller stand-in on its port 80. */
    @BeforeClass public static void testHost() throws Exception {
        sh("ip netns del solnelin-test 2>/dev/null; ip link del sol-host 2>/dev/null; ip netns add solnelin-test"
            + " && ip link add sol-host type veth peer name sol-ctl && ip link set sol-ctl netns solnelin-test"
            + " && ip addr add 10.89.0.1/24 dev sol-host && ip link set sol-host up && ip netns exec solnelin-test sh -c"
            + " 'ip addr add " + HOST + "/24 dev sol-ctl && ip link set sol-ctl up && ip link set lo up'");
        // The controller needs the test classes plus the dependency classpath the build wrote to
        // target/classpath.txt; trim drops surrounding whitespace such as a final newline.
        String classpath = "target/test-classes:" + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
        // Started through ip netns exec, so the controller JVM runs inside the namespace, where
        // HOST is its address.
        controller = new ProcessBuilder("ip", "netns", "exec", "solnelin-test", System.getProperty("java.home") + "/bin/java",
            "-cp", classpath, "controller.ControllerStandIn", UID, CODE).inheritIO().start();
        // Tries port 80 every 200 ms with a 200 ms connect timeout. The first successful connect
        // ends setup; once 30 s have passed, the last connect failure is rethrown.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            try (Socket s = new Socket()) { s.connect(new InetSocketAddress(HOST, 80), 200); return; }
            catch (Exception e) { if (System.currentTimeMillis() > end) throw e; }
        }
    }

    /**
     * Stops the process before deleting the namespace; deleting the namespace also removes the
     * veth pair, whose one end lives in it.
     */
    @AfterClass public static void stop() throws Exception { controller.destroy(); controller.waitFor(); sh("ip netns del solnelin-test"); }

    /**
     * Builds the local.configure params by plain concatenation, so host and code must not contain
     * quotes. An empty host asks the app to discover the controller, as the last test shows.
     */
    static String configure(String host, String code) { return "{\"uid\":\"" + UID + "\",\"host\":\"" + host + "\",\"code\":\"" + code + "\"}"; }

    /**
     * After configure, the peer list holds the one controller, and the state call returns the
     * controller's monitors (battery 76). The relay.open call gets the controller's refusal ("The
     * controller refused local access"). Forgetting disables access. A configuration made under
     * one token is dropped once signIn stores a new one, so rpc then asks the user to turn local
     * access on.
     */
    @Test public void aConfiguredControllerAnswersUntilForgottenOrTheSessionChanges() throws Exception {
        MainActivity a = Harness.start(); signIn();
        JSONObject info = call(a, "local.configure", configure(HOST, CODE)).getJSONObject("value");
        assertEquals("{\"enabled\":true,\"peers\":[{\"uid\":\"" + UID + "\",\"host\":\"" + HOST + "\"}]}", info.toString());
        JSONObject state = call(a, "local.rpc", "{\"uid\":\"" + UID + "\",\"action\":\"state\"}").getJSONObject("value");
        assertEquals(76, state.getJSONObject("monitors").getInt("battery_percent"));
        assertEquals("Контролер відхилив локальний доступ.", call(a, "local.rpc", "{\"uid\":\"" + UID + "\",\"action\":\"relay.open\"}").getString("error"));
        assertTrue(call(a, "local.forget", "{}").getBoolean("ok"));
        assertFalse(call(a, "local.info", "{}").getJSONObject("value").getBoolean("enabled"));
        call(a, "local.configure", configure(HOST, CODE));
        signIn();
        assertFalse(call(a, "local.info", "{}").getJSONObject("value").getBoolean("enabled"));
        assertEquals("Увімкніть локальний доступ до контролера.", call(a, "local.rpc", "{\"uid\":\"" + UID + "\",\"action\":\"state\"}").getString("error"));
    }

    @Test public void aWrongCodeIsRefusedByTheControllersProof() throws Exception {
        MainActivity a = Harness.start(); signIn();
        // This code has the same 24-hex-character form but is not the controller's, so configure
        // fails because the controller's authenticity is not confirmed, and nothing is enabled.
        assertEquals("Справжність контролера не підтверджено. Перевірте код.", call(a, "local.configure", configure(HOST, "0123456789abcdef01234567")).getString("error"));
        assertFalse(call(a, "local.info", "{}").getJSONObject("value").getBoolean("enabled"));
    }

    @Test public void withNoHostDiscoveryFindsTheController() throws Exception {
        MainActivity a = Harness.start(); signIn();
        // Uses send rather than call because configure waits on discovery. The test fires the NSD
        // callbacks first, then awaits the result under the same id.
        String id = send(a, "local.configure", configure("", CODE));
        ShadowNsdManager nsd = shadowOf(app().getSystemService(NsdManager.class));
        // Waits until the app has registered a discovery listener for the service type it browses,
        // before feeding that listener a service.
        until(() -> nsd.getDiscoveryListeners("_solnelin._tcp.") != null && !nsd.getDiscoveryListeners("_solnelin._tcp.").isEmpty());
        // The service name begins with UID. The resolved info below adds HOST, port 80 and a
        // matching uid attribute.
        NsdServiceInfo found = new NsdServiceInfo(); found.setServiceName(UID + " station"); found.setServiceType("_solnelin._tcp.");
        nsd.getDiscoveryListeners("_solnelin._tcp.").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo(); resolved.setServiceName(found.getServiceName());
        resolved.setHost(InetAddress.getByName(HOST)); resolved.setPort(80); resolved.setAttribute("uid", UID);
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        // The configured peer's host is the one learned from the resolved service.
        assertEquals(HOST, await(a, id).getJSONObject("value").getJSONArray("peers").getJSONObject(0).getString("host"));
    }
}
