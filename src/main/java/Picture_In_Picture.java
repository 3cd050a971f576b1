/*
 * An ImageJ plugin that asks for an image file, shows it, and builds picture-in-picture composites
 * from it. Dragging on the image canvas records a rectangle through the mouse handlers, which
 * store its corner and size in fields. The button frame from startGUI then reads those fields and
 * the current processor ip to paste a crop back onto a fresh copy of the file, or to put the file
 * beside ip side by side or stacked. Open Image replaces the shared image, file and canvas, so
 * later composites use the new file.
 */
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Picture_In_Picture implements PlugIn, ActionListener, MouseListener 
{
	/**
	 * Selected file; every composite reloads its pixels from this path, so the unedited file is
	 * always one side of the result.
	 */
	private File input = null;
	private ImagePlus img;
	private ImageCanvas canvas;
	/**
	 * Press and release points in image coordinates, set by mousePressed and mouseReleased.
	 */
	private int firstX = 0;
	private int firstY = 0;
	private int secondX = 0;
	private int secondY = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * Top-left corner of the dragged rectangle; width and height above hold its size.
	 */
	private int rectX = 0;
	private int rectY = 0;
	Rectangle sourcePip = new Rectangle();
	/**
	 * Crop of the selected area made by makePIP and pasted by the PiP Part button.
	 */
	private ImageProcessor PiP;
	ImageProcessor ip;
	/**
	 * Number added to each result window title; it goes up after every composite.
	 */
	private int count_img = 0;
	private JFileChooser chooser;
	private int returnVal;
	private ImageWindow win;
	
	@Override
	public void mouseClicked(MouseEvent e) 
	{
		
		
	}

	@Override
	public void mouseEntered(MouseEvent event) 
	{
		
		
	}

	@Override
	public void mouseExited(MouseEvent event) 
	{
		
		
	}

	/**
	 * Required by MouseListener; the press starts a new selection.
	 */
	@Override
	public void mousePressed(MouseEvent e) 
	{
		// Clears the earlier rectangle so a fresh drag starts from zero values.
		resetCoord();
		// offScreenX and offScreenY turn window pixels into image pixels, so the rectangle stays
		// right when the canvas is zoomed.
		firstX = canvas.offScreenX(e.getX());
		firstY = canvas.offScreenY(e.getY());
	}
	
	private void resetCoord() 
	{
		firstX = 0;
		firstY = 0;
		secondX = 0;
		secondY = 0;
		width = 0;
		height = 0;
		rectX = 0;
		rectY = 0;
	}

	/**
	 * Turns the two drag points into a rectangle with a top-left corner and a positive size,
	 * whichever way the drag went.
	 */
	@Override
	public void mouseReleased(MouseEvent e) 
	{
		System.out.println("ENTRY to MouseReleased");
		
		secondX = canvas.offScreenX(e.getX());
		secondY = canvas.offScreenY(e.getY());
		
		// Drag from x=50 to x=20 gives width 30, and the branch below sets rectX to 20.
		width = Math.abs(firstX-secondX);
		height = Math.abs(firstY-secondY);
		
		if(firstX < secondX) 
		{
			rectX = firstX;
		}
		else 
		{
			rectX = secondX;
		}
		
		if(firstY < secondY) 
		{
			rectY = firstY;
		}
		else 
		{
			rectY = secondY;
		}
		
		// Shows the rectangle as the selection on the displayed image.
		img.setRoi(rectX, rectY, width, height);
		
		System.out.println("firstX "+ firstX);
		System.out.println("firstY "+ firstY);
		System.out.println("secondX "+ secondX);
		System.out.println("secondY "+ secondY);
		System.out.println("width "+ width);
		System.out.println("height "+ height);
		System.out.println("rectX "+ rectX);
		System.out.println("rectY "+ rectY);
		
		System.out.println("EXIT to MouseReleased");
		
	}

	/**
	 * ImageJ entry point; if the dialog is cancelled nothing is opened and no button frame
	 * appears.
	 */
	@Override
	public void run(String arg) 
	{
		 chooser = new JFileChooser();
	     FileNameExtensionFilter filter = new FileNameExtensionFilter(
	        "Images", "jpg", "jpeg", "JPG", "JPEG", "png", "PNG", "bmp", "BMP");
	     chooser.setFileFilter(filter);
	     returnVal = chooser.showOpenDialog(null);
	     
	     if(returnVal == JFileChooser.APPROVE_OPTION) 
	     {
	    	input = chooser.getSelectedFile();
	    	img = new ImagePlus(input.getPath());
	        img.show();	
	        
	        System.out.println(input.getPath());
	       	
	    	win = img.getWindow();
	    	canvas = win.getCanvas();
	    	
	    	// This listener is attached only to this canvas. An image opened later takes it over
	    	// through MakeListMouse.
	    	canvas.addMouseListener(this);
	    	
	    	startGUI();
	     }
	}

	/**
	 * Builds a frame of nine buttons, each action button placed next to its help button in a
	 * 5-by-2 grid.
	 */
	private void startGUI() 
	{
		int risolutionW = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
		int widthGUI = 200;
		int heightGUI = 300;
		
		GridLayout grid = new GridLayout(5, 2, 10, 10);

		JFrame GUI = new JFrame("GUI");
		
		// Icon
		ImageIcon iconinfo = new ImageIcon("src/icon_info.png");
		ImageIcon iconproject = new ImageIcon("src/icon_info_prj.png");
		
		ip = img.getProcessor();
		// Puts the frame near the right edge of the screen: on a 1920-pixel-wide screen x is 1920
		// - 250 = 1670.
		GUI.setLocation((risolutionW - (widthGUI + 50)), 100);	
		GUI.setSize(widthGUI,heightGUI);
		GUI.setLayout(grid);
		
		
		
		JButton firstPiP = new JButton("PiP Part");
		firstPiP.addActionListener(new ActionListener() 
		{
			
		@Override
		public void actionPerformed(ActionEvent event) 
		{
			// Takes the crop from the current processor before the file is reloaded, so any
			// changes made to the shown image go only into the pasted part.
			makePIP();
			
			ImagePlus origin_img = new ImagePlus(input.getPath());
			ImageProcessor output = origin_img.getProcessor();	
			
			BufferedImage crop_buff = PiP.getBufferedImage();
			ImagePlus crop = new ImagePlus("Crop_PiP_"+count_img,crop_buff);
			crop.show();
			
			// Pastes the crop at its own position; on an unchanged file copy the rest of the image
			// stays as it was on disk.
			for(int i = 0; i < width; i++) 
			{			
				for(int j = 0; j<height; j++) 
				{
					output.putPixel(rectX + i, rectY + j, PiP.getPixel(i, j));
				}
			}
			
			BufferedImage output_buff = output.getBufferedImage();
			ImagePlus PiP = new ImagePlus("PictureInPicture_"+count_img+"_"+input.getName(),output_buff);
			PiP.show();
			
			count_img++;
		}
		});
		
		JButton secondPiP = new JButton("PiP Hor");
		secondPiP.addActionListener(new ActionListener() 
		{
		@Override
		public void actionPerformed(ActionEvent event) 
		{
			ImagePlus origin_img = new ImagePlus(input.getPath());
			ImageProcessor output = origin_img.getProcessor();
			
			// resize here only gives a processor twice as wide; the loops below write over every
			// pixel of it.
			ImageProcessor resize_output = output.resize(2*output.getWidth(), output.getHeight());
			
			for(int i = 0;i < output.getWidth(); i++) 
			{
				for(int j = 0; j<output.getHeight();j++) 
				{
					resize_output.putPixel(i, j, output.getPixel(i, j));
				}
			}
			
			for(int i = output.getWidth();i < resize_output.getWidth(); i++) 
			{
				for(int j = 0; j<output.getHeight();j++) 
				{
					// The right half reads from ip. For a 400x300 image, output column 400 takes
					// ip column 0. ip is refreshed in startGUI, makePIP and when Open Image opens a file.
					resize_output.putPixel(i, j, ip.getPixel(i-output.getWidth(), j));
				}
			}
			
			BufferedImage output_buff = resize_output.getBufferedImage();
			ImagePlus PiP = new ImagePlus("PictureInPicture_"+count_img+"_"+input.getName(),output_buff);
			PiP.show();
			
			count_img++;
		}
		});
		
		JButton thirdPiP = new JButton("PiP Vert");
		thirdPiP.addActionListener(new ActionListener() 
		{
		@Override
		public void actionPerformed(ActionEvent event) 
		{
			ImagePlus origin_img = new ImagePlus(input.getPath());
			ImageProcessor output = origin_img.getProcessor();
			
			// Same as PiP Hor but stacked: a 400x300 image gives 400x600, and row 300 takes ip row
			// 0.
			ImageProcessor resize_output = output.resize(output.getWidth(), 2*output.getHeight());
			
			for(int i = 0;i < output.getWidth(); i++) 
			{
				for(int j = 0; j<output.getHeight();j++) 
				{
					resize_output.putPixel(i, j, output.getPixel(i, j));
				}
			}
			
			for(int i = 0;i < output.getWidth(); i++) 
			{
				for(int j = output.getHeight(); j < resize_output.getHeight();j++) 
				{
					resize_output.putPixel(i, j, ip.getPixel(i, j-output.getHeight()));
				}
			}
			
			BufferedImage output_buff = resize_output.getBufferedImage();
			ImagePlus PiP = new ImagePlus("PictureInPicture_"+count_img+"_"+input.getName(),output_buff);
			PiP.show();
			
			count_img++;
		}
		});
		
		JButton viewOriginalImage = new JButton("View Original Image");
		viewOriginalImage.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				// Opens a fresh copy from disk, without any changes made to the shown window.
				ImagePlus origin_img = new ImagePlus(input.getPath());
				origin_img.show();	
			}
		});

		
		JButton infoFirst = new JButton("Help PiP Part");
		infoFirst.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				// Shows fixed help text for this mode; the next three buttons do the same.
				JOptionPane.showMessageDialog(null, "Questa modalità di PictureInPicture\n"
						+"evidenzia sulla stessa immagine originale\n"
						+"la parte modificata con i filtri dall'utente");
				
			}
		});
		
		JButton infoSecond = new JButton("Help PiP Hor");
		infoSecond.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				JOptionPane.showMessageDialog(null, "Questa modalità di PictureInPicture\n"
						+"affianca in orizzontale l'immagine originale e quella filtrata");
				
			}
		});
		
		JButton infoThird = new JButton("Help PiP Vert");
		infoThird.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				JOptionPane.showMessageDialog(null, "Questa modalità di PictureInPicture\n"
						+"affianca in verticale l'immagine originale e quella filtrata");
				
			}
		});
		
		JButton infoProject = new JButton("Info Project");
		infoProject.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				JOptionPane.showMessageDialog(null, "Progetto Realizzato da\n"
						+"Bianchi Luca - M00000000\n"
						+"---------------------------------------\n"
						+"Il progetto consiste nella creazione di un tool per ImageJ\n"
						+"che permetta di realizzare il concetto di PictureInPicture\n"
						+"per creare le immagini da inserire in una relazione forense");
				
			}
		});
		
		JButton openImage = new JButton("Open Image");
		openImage.addActionListener(new ActionListener()
		{
	
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				// Opens a new image and makes it the one that selections and composites use.
				chooser = new JFileChooser();
			    FileNameExtensionFilter filter = new FileNameExtensionFilter(
			        "Images", "jpg", "jpeg", "JPG", "JPEG", "png", "PNG", "bmp", "BMP");
			    chooser.setFileFilter(filter);
			    returnVal = chooser.showOpenDialog(null);
			    
			     if(returnVal == JFileChooser.APPROVE_OPTION) 
			     {	    	
				    input = chooser.getSelectedFile();
				    img = new ImagePlus(input.getPath());
				    img.show();	
				    ip = img.getProcessor();
				        
				    System.out.println(input.getPath());
				       	
				   	win = img.getWindow();
				    // The old canvas is unhooked before canvas is replaced, so drags on the old
				    // window no longer change the shared rectangle.
				    canvas.removeMouseListener(Picture_In_Picture.this);
				    canvas = win.getCanvas();				    
				    MakeListMouse();
			     }			
			}
		});

		
		GUI.add(openImage);
		GUI.add(infoProject);
		GUI.add(firstPiP);
		GUI.add(infoFirst);
		GUI.add(secondPiP);
		GUI.add(infoSecond);
		GUI.add(thirdPiP);
		GUI.add(infoThird);
		GUI.add(viewOriginalImage);
		
		GUI.pack();
		GUI.setVisible(true);
	}
	
	/**
	 * Hooks this plugin's mouse handlers to whatever canvas is current.
	 */
	public void MakeListMouse() 
	{
		canvas.addMouseListener(this);
	}

	/**
	 * Copies the stored rectangle into sourcePip and crops it from the shown image's processor
	 * into PiP.
	 */
	public void makePIP()
	{
		
		sourcePip = new Rectangle(); 
		
		sourcePip.x = rectX;
		sourcePip.y = rectY;
		sourcePip.width = width;
		sourcePip.height = height;
				
		// Reads the processor again so the crop matches the image as it is now.
		ip = img.getProcessor();
		ip.setRoi(sourcePip);
		PiP = ip.crop();
	}
	
	/**
	 * Required by ActionListener; the buttons use their own anonymous listeners, so this receives
	 * none of their events.
	 */
	@Override
	public void actionPerformed(ActionEvent event) 
	{
	}
	
}
