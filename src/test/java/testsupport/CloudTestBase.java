package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aliyun.alink.page.rn.router.RouterUrlHandler;
import com.aliyun.iot.aep.sdk.lighter4ilop.BHAInitializer;
import com.aliyun.iot.ilop.mc.router.RouterBusiness;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.enhance.BHAOfflineResourceManager;
import com.aliyun.sdk.lighter.runtime.BHAManifestCacheManager;
import com.aliyun.sdk.lighter.runtime.BHAManifestManager;
import com.aliyun.sdk.lighter.utils.RouterHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.World;

/**
 * A test against the cloud stand-in: process singletons dropped, a world file beside a "site" folder, the cloud
 * started.
 */
public abstract class CloudTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startCloud() throws Exception {
        reset();
        world(worldJson());
        CloudServer.start();
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    /** The world the test starts in (single quotes stand for double ones). */
    protected String worldJson() {
        return "{'site':'site'}";
    }

    /** Switches to a new world file (single quotes stand for double ones). */
    protected void world(String json) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), json.replace('\'', '"'));
        System.setProperty("stub.world", file.getPath());
    }

    /** Writes a file of the world's site. */
    protected void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), "site/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    protected static String url(String path) {
        return "http://localhost:" + CloudServer.port() + "/site/" + path;
    }

    /**
     * Drops what earlier tests left in process singletons: the router (its cache and replies), the container's
     * set-up, manifests, offline resources and page options, the world's tokens and the RN panels opened.
     */
    private static void reset() {
        restartRouter();
        ReflectionHelpers.<AtomicBoolean>getStaticField(BHAInitializer.class, "sHasInited").set(false);
        BHAGlobal.instance().setInited(false);
        ReflectionHelpers.setStaticField(BHAManifestManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BHAOfflineResourceManager.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getField(BHAManifestCacheManager.getInstance(), "mItems").clear();
        ReflectionHelpers.<Map<?, ?>>getField(RouterHolder.getInstance(), "mOptions").clear();
        RouterUrlHandler.openedPanels().clear();
        World.reset();
    }

    /** RouterBusiness is a process singleton: dropped, the next RouterBusiness.init builds it anew. */
    protected static void restartRouter() {
        ReflectionHelpers.setStaticField(RouterBusiness.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(RouterBusiness.class, "context", null);
    }

    /** Runs main-looper tasks one by one until the condition holds. */
    protected void await(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
