/*
 * Tests the Picture_In_Picture plug-in end to end by running it on its own thread and steering its
 * Swing windows from the test thread. writeImages creates two gradient PNGs once for the whole
 * class. Each test starts the plug-in, answers its file chooser with choose, then clicks buttons
 * and drags on the canvas, polling for windows and images with await and result. closeAll throws
 * away every image and showing window after each test, so the next test starts with an empty
 * WindowManager. Pixel checks compare against the PNG files read back with ImageIO, masked to
 * 24-bit RGB.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the plug-in as ImageJ runs it: the file chooser, mouse events on the canvas, the buttons.
public class Picture_In_PictureTest
{
	/**
	 * As a class rule the folder exists before writeImages runs and is deleted after the last
	 * test, so a and b are shared by every test.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static File a, b;

	@BeforeClass
	public static void writeImages() throws Exception
	{
		a = write("a.png", 100, 120, 0);
		// The blue byte 0x80 makes b's pixels differ from a's at the same coordinates.
		b = write("b.png", 80, 90, 0x80);
	}

	static File write(String name, int w, int h, int blue) throws Exception
	{
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < w; x++)
			for(int y = 0; y < h; y++)
				bi.setRGB(x, y, (2*x) << 16 | (2*y) << 8 | blue);
		File f = dir.newFile(name);
		ImageIO.write(bi, "png", f);
		return f;
	}

	@After
	public void closeAll() throws Exception
	{
		// WindowManager.getIDList returns null when no image is open, hence the empty-array
		// fallback.
		for(int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList())
		{
			ImagePlus imp = WindowManager.getImage(id);
			// Clearing changes keeps close from asking to save the edits the tests made, which
			// would block.
			imp.changes = false;
			imp.close();
		}
		SwingUtilities.invokeAndWait(() -> {
			for(Window w : Window.getWindows())
				if(w.isShowing())
					w.dispose();
		});
	}

	static <T> T find(Container c, Class<T> type, String text)
	{
		// The cast to AbstractButton runs only when text is non-null, so text may be given only
		// for button types; searches for the chooser and the option pane pass null.
		if(type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return type.cast(c);
		for(Component child : c.getComponents())
		{
			// The search is depth-first and returns the first match in component order.
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if(found != null)
				return found;
		}
		return null;
	}

	static <T> T await(Class<T> type, String text) throws Exception
	{
		// 250 tries 20 ms apart give the window about five seconds to appear before the
		// AssertionError.
		for(int n = 0; n < 250; n++)
		{
			for(Window w : Window.getWindows())
			{
				T found = w.isShowing() ? find(w, type, text) : null;
				if(found != null)
					return found;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("not shown: " + type.getSimpleName() + " " + text);
	}

	static void choose(File f) throws Exception
	{
		JFileChooser chooser = await(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			if(f == null)
				chooser.cancelSelection();
			else
			{
				chooser.setSelectedFile(f);
				chooser.approveSelection();
			}
		});
	}

	static ImagePlus start(File f) throws Exception
	{
		// The plug-in blocks in its modal chooser, so it needs its own thread or choose could
		// never run.
		Thread plugin = new Thread(() -> IJ.runPlugIn("Picture_In_Picture", ""));
		plugin.start();
		choose(f);
		// The timed join lets a hung plug-in fail the test instead of hanging it; a null file
		// means cancel and no image is expected.
		plugin.join(10000);
		return f == null ? null : result(f.getName());
	}

	static void click(String button) throws Exception
	{
		JButton b = await(JButton.class, button);
		// invokeLater keeps the test thread free if the click opens a modal dialog; the empty
		// invokeAndWait then waits for the queued click to be handled.
		SwingUtilities.invokeLater(b::doClick);
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void drag(ImagePlus imp, int x1, int y1, int x2, int y2) throws Exception
	{
		ImageCanvas c = imp.getCanvas();
		SwingUtilities.invokeAndWait(() -> {
			// Only a press and a release are sent, with no drag events between them, at canvas
			// (screen) coordinates.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
		});
	}

	static int rgb(ImagePlus imp, int x, int y)
	{
		// The mask drops the alpha byte so values compare with file.
		return imp.getProcessor().getPixel(x, y) & 0xffffff;
	}

	static int file(File f, int x, int y) throws Exception
	{
		return ImageIO.read(f).getRGB(x, y) & 0xffffff;
	}

	static ImagePlus result(String title) throws Exception
	{
		// Polls about five seconds for the title, then fails with the title as the message.
		for(int n = 0; n < 250 && WindowManager.getImage(title) == null; n++)
			Thread.sleep(20);
		assertNotNull(title, WindowManager.getImage(title));
		return WindowManager.getImage(title);
	}

	@Test
	public void startOpensTheChosenImageAndTheControlFrame() throws Exception
	{
		assertEquals(100, start(a).getWidth());
		Frame gui = null;
		for(Frame f : Frame.getFrames())
			if("GUI".equals(f.getTitle()) && f.isShowing())
				gui = f;
		int buttons = 0;
		for(Component c : ((javax.swing.JFrame) gui).getContentPane().getComponents())
			buttons += c instanceof JButton ? 1 : 0;
		// The control frame titled GUI must hold nine buttons directly in its content pane.
		assertEquals(9, buttons);
	}

	@Test
	public void cancelOpensNothing() throws Exception
	{
		start(null);
		assertEquals(0, WindowManager.getImageCount());
		for(Frame f : Frame.getFrames())
			assertFalse("GUI".equals(f.getTitle()) && f.isShowing());
	}

	@Test
	public void dragSetsTheSelectionAndAClickResetsIt() throws Exception
	{
		ImagePlus imp = start(a);
		// Press at (50,80) and release at (20,30) give the corner (20,30) and size 30x50, whatever
		// the drag direction.
		drag(imp, 50, 80, 20, 30);
		assertEquals(new Rectangle(20, 30, 30, 50), imp.getRoi().getBounds());
		drag(imp, 40, 40, 40, 40);
		// ImageJ shows the plug-in's 0x0 selection as 1x1.
		assertEquals(new Rectangle(40, 40, 1, 1), imp.getRoi().getBounds());
		IJ.run(imp, "Out [-]", "");
		// At 75% the screen drag from (15,30) to (45,60) covers (20,40) to (60,80) of the image.
		drag(imp, 15, 30, 45, 60);
		assertEquals(new Rectangle(20, 40, 40, 40), imp.getRoi().getBounds());
	}

	@Test
	public void pipPartPastesTheChangedSelectionOverTheFile() throws Exception
	{
		ImagePlus imp = start(a);
		drag(imp, 50, 80, 20, 30);
		// Invert changes only the selection, (20,30) to (49,79).
		IJ.run(imp, "Invert", "");
		click("PiP Part");
		ImagePlus crop = result("Crop_PiP_0");
		assertEquals(30, crop.getWidth());
		assertEquals(50, crop.getHeight());
		ImagePlus pip = result("PictureInPicture_0_a.png");
		// (10,10) and (50,80) lie outside the selection and match the file; (50,80) is just past
		// its exclusive end.
		assertEquals(file(a, 10, 10), rgb(pip, 10, 10));
		assertEquals(file(a, 50, 80), rgb(pip, 50, 80));
		// The ~ also flips the alpha byte, so the mask brings it back to 24 bits.
		assertEquals(~file(a, 20, 30) & 0xffffff, rgb(pip, 20, 30));
		assertEquals(~file(a, 49, 79) & 0xffffff, rgb(pip, 49, 79));
	}

	@Test
	public void pipHorAndVertPutTheFileBesideAndAboveTheCurrentImage() throws Exception
	{
		IJ.run(start(a), "Invert", "");
		click("PiP Hor");
		click("PiP Vert");
		ImagePlus hor = result("PictureInPicture_0_a.png");
		// 200x120 puts the file at x 0 to 99 and the inverted image from x 100, so (100,7) is the
		// file's (0,7) inverted.
		assertEquals(200, hor.getWidth());
		assertEquals(120, hor.getHeight());
		assertEquals(file(a, 99, 7), rgb(hor, 99, 7));
		assertEquals(~file(a, 0, 7) & 0xffffff, rgb(hor, 100, 7));
		// The second result takes counter 1; 240 rows put the file on top and the inverted image
		// from y 120.
		ImagePlus vert = result("PictureInPicture_1_a.png");
		assertEquals(100, vert.getWidth());
		assertEquals(240, vert.getHeight());
		assertEquals(file(a, 7, 119), rgb(vert, 7, 119));
		assertEquals(~file(a, 7, 0) & 0xffffff, rgb(vert, 7, 120));
	}

	@Test
	public void viewOriginalImageShowsTheFileUnchanged() throws Exception
	{
		IJ.run(start(a), "Invert", "");
		click("View Original Image");
		int[] ids = WindowManager.getIDList();
		assertEquals(2, ids.length);
		// The second id is taken as the window View Original Image opened, which must match the
		// file.
		assertEquals(file(a, 33, 44), rgb(WindowManager.getImage(ids[1]), 33, 44));
	}

	@Test
	public void openImageTakesOverSelectionAndPipHor() throws Exception
	{
		start(a);
		click("Open Image");
		choose(b);
		ImagePlus second = result("b.png");
		drag(second, 10, 20, 30, 50);
		assertEquals(new Rectangle(10, 20, 20, 30), second.getRoi().getBounds());
		IJ.run(second, "Invert", "");
		// With the selection removed, PiP Hor places all of b at x 80, so (90,20) is b's (10,20)
		// inverted while (85,5) lies outside the inverted rectangle.
		second.deleteRoi();
		click("PiP Hor");
		ImagePlus pip = result("PictureInPicture_0_b.png");
		assertEquals(160, pip.getWidth());
		assertEquals(90, pip.getHeight());
		assertEquals(file(b, 79, 5), rgb(pip, 79, 5));
		assertEquals(~file(b, 10, 20) & 0xffffff, rgb(pip, 90, 20));
		assertEquals(file(b, 5, 5), rgb(pip, 85, 5));
	}

	@Test
	public void helpAndInfoButtonsShowTheirMessage() throws Exception
	{
		start(a);
		for(String button : new String[] {"Info Project", "Help PiP Part", "Help PiP Hor", "Help PiP Vert"})
		{
			click(button);
			JOptionPane pane = await(JOptionPane.class, null);
			assertTrue(button, pane.getMessage().toString().contains("PictureInPicture"));
			// Disposing the dialog's window closes it before the next button is clicked.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		}
	}
}
