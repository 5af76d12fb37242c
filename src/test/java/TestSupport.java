/*
 * Sets up MicroEmulator's J2SE device with no display window, so that lcdui classes such as Image
 * and GameCanvas work under JUnit. It also reads private fields for tests through reflection.
 * start installs the device only once per JVM, and every test case calls it before it touches the
 * loader or the canvas.
 */
import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

final class TestSupport
{
  // Sets up MicroEmulator's J2SE device with no window, as its Headless app does.
  static synchronized void start()
  {
    // Once a device is installed, later calls return at once and reuse it.
    if (DeviceFactory.getDevice() != null)
    {
      return;
    }
    EmulatorContext context = new EmulatorContext()
    {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return displayComponent; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      // Resources come from the classpath next to the test classes, which is where the loader's
      // files such as "r0" are found.
      public InputStream getResourceAsStream(String name) { return TestSupport.class.getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    J2SEDevice device = new J2SEDevice();
    device.init(context);
    DeviceFactory.setDevice(device);
  }

  // Reads a private field of a class or object.
  static Object field(Object owner, String name) throws Exception
  {
    // A Class means a static field of that class; any other owner means an instance field of its
    // runtime class.
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    // A static field is read with a null receiver.
    return field.get(owner instanceof Class ? null : owner);
  }
}
