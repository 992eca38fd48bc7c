/*
 * Shows one or more pictures in a single shared popup window. Pictures can come from files,
 * wildcard patterns, directories or URLs, and can be browsed one at a time, scaled, zoomed,
 * flipped, rotated, copied, saved, or laid out together as a thumbnail grid. Loading runs on
 * background threads, which hand each decoded entry to the event thread; only there is it added to
 * imageList. The `index` field is the cursor into that list and is shared by the buttons, the
 * keyboard handler, the thumbnail grid and every edit command. ImagePanel paints either the entry
 * at `index` or the whole list, depending on which of its two fields is set. generateScript turns
 * the loaded paths back into script lines.
 */
package dk.talrozo.main;

import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.CharacterEscapes;
import dk.talrozo.util.MySwingUtil;
import dk.talrozo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PopupImage extends PopupBaseFrame implements ActionListener {
    /**
     * One loaded picture, keyed by its path for duplicate checks and ordered by its name for
     * sorting. `image` is null when decoding failed, and isValid reports that.
     */
    static class ImageEntry implements Comparable<ImageEntry> {

        private BufferedImage image;
        String path;

        String name;

        /**
         * Reads the whole file into a ByteBuffer first and decodes it from memory. ImageIO returns
         * null for a format it cannot read, which leaves the entry invalid rather than throwing.
         */
        ImageEntry(File f) throws IOException {
            ByteBuffer bb = new ByteBuffer();
            bb.append(f);
            image = ImageIO.read(bb.getAsInputStream());
            path = f.getAbsolutePath();
            name = f.getName();
        }

        /**
         * Wraps an already decoded image; flips and rotations use this so the new entry keeps the
         * old path and name.
         */
        ImageEntry(BufferedImage image, String path, String name) {
            this.image = image;
            this.path = path;
            this.name = name;

        }

        /**
         * Orders by file name only, so two entries from different folders with the same name sort
         * as equal.
         */
        @Override
        public int compareTo(ImageEntry o) {
            return name.compareTo(o.name);
        }

        /**
         * Rough memory estimate at four bytes per pixel. The 4L makes the product long, but width
         * times height is still an int product first. Example: 1000 × 500 gives 2,000,000 bytes.
         */
        public long size() {
            return image.getHeight() * image.getWidth() * 4L;
        }

        public BufferedImage getFullImage() {
            return image;
        }

        /**
         * Returns the same full-size image; the thumbnail grid scales it while drawing.
         */
        public BufferedImage getSmallImage() {
            return image;
        }

        public boolean isValid() {
            if (image != null) {
                return true;
            }
            return false;
        }

    }

    /**
     * Display modes. The popup keeps the chosen one in a static field, so a newly opened popup
     * starts in the last mode used.
     */
    enum SizingType {
        resize, actualsize, doublesize, halfsize, zoomsize,
    }

    // Maximum number of images kept in the list
    private final int MAX_IMAGES = 200;

    /**
     * The single open popup, or null; getPopup creates it, and the close and hide listeners clear
     * it.
     */
    private static PopupImage popupImage = null;

    private ImagePanel imagePanel = null;

    /**
     * Loaded entries in display order, capped at MAX_IMAGES. Adds happen on the event thread
     * through addImageAsync.
     */
    private List<ImageEntry> imageList = new ArrayList<>();

    /**
     * Position of the current entry in imageList; valid only while the list is not empty.
     */
    private int index = 0;

    private JButton leftButton = null;
    private JButton rightButton = null;
    private JButton viewButton = null;
    private JPanel buttonPanel = null;
    private JRadioButtonMenuItem halfMenuItem = null, actualMenuItem = null, doubleMenuItem = null, windowMenuItem =
            null,
            zoomMenuItem = null;

    /**
     * Static and therefore shared by every popup instance. ImagePanel keeps its own copy, which
     * sizing() updates.
     */
    private static SizingType sizingType = SizingType.actualsize;
    private JPopupMenu popupMenu = null;
    /**
     * When true, the next entry that arrives is displayed and the flag is cleared, so a batch load
     * shows its first picture at once.
     */
    private boolean showFirstLoaded = false;
    /**
     * Folder the file chooser last ended in; null until the first load through the chooser.
     */
    private String defaultPath = null;

    /**
     * Looks for an entry with the same path by a linear scan and returns that existing entry, or
     * null.
     */
    private ImageEntry hasImage(ImageEntry ie) {
        for (ImageEntry i : imageList) {
            if (i.path.equals(ie.path)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Builds the window, popup menu, buttons and keyboard handling, and registers itself as the
     * singleton before any listener can run.
     */
    private PopupImage() {
        super();
        popupImage = this;

        // Closing or hiding both release the singleton slot, but only if it still points at this
        // window, and drop all loaded images to free their memory.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (popupImage == PopupImage.this) {
                    popupImage = null;
                }
                imageList.clear();
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {

                if (popupImage == PopupImage.this) {
                    popupImage = null;
                }
                imageList.clear();
            }
        });

        setAlwaysOnTop(false);
        setTitle("Image");

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        definePopupName("Image", true);

        setMinimumSize(new Dimension(300, 200));

        setPreferredSize(new Dimension(500, 350));

        Dimension button1Dimensions = new Dimension(120, 20);
        Dimension button2Dimensions = new Dimension(70, 20);

        imagePanel = new ImagePanel();
        add(imagePanel);

        // Add popup menu
        popupMenu = new JPopupMenu();
        // The menu is both registered on the panel and shown by hand on popup-trigger presses and
        // releases, because platforms differ in which of the two events is the trigger.
        imagePanel.setComponentPopupMenu(popupMenu);
        imagePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        // Groups the five sizing radio items so selecting one clears the others.
        ButtonGroup bg = new ButtonGroup();

        JMenuItem mi;

        // Set menu of sizing
        mi = new FontAdjust.FontRadioButtonMenuItem("×½");
        mi.setToolTipText("Image is half orginal size if popup is large enough");
        mi.addActionListener(this);
        mi.setActionCommand("½");
        // Each sizing item starts selected to match the static sizingType, so a reopened popup
        // shows the last mode.
        if (sizingType == SizingType.halfsize) {
            mi.setSelected(true);
        }
        popupMenu.add(mi);
        halfMenuItem = (JRadioButtonMenuItem) mi;
        bg.add(mi);

        mi = new FontAdjust.FontRadioButtonMenuItem("×1");
        mi.setToolTipText("Image is in orginal size if popup is large enough");
        mi.addActionListener(this);
        mi.setActionCommand("1");
        if (sizingType == SizingType.actualsize) {
            mi.setSelected(true);
        }
        popupMenu.add(mi);
        actualMenuItem = (JRadioButtonMenuItem) mi;
        bg.add(mi);

        mi = new FontAdjust.FontRadioButtonMenuItem("×2");
        mi.addActionListener(this);
        mi.setToolTipText("Image double orginal size if popup is large enough");
        mi.setActionCommand("2");
        if (sizingType == SizingType.doublesize) {
            mi.setSelected(true);
        }
        popupMenu.add(mi);
        doubleMenuItem = (JRadioButtonMenuItem) mi;
        bg.add(mi);

        // Image scales to window size
        mi = new FontAdjust.FontRadioButtonMenuItem("Window");
        mi.setToolTipText("Image scales to window size");
        mi.addActionListener(this);
        mi.setActionCommand("window");
        if (sizingType == SizingType.resize) {
            mi.setSelected(true);
        }
        popupMenu.add(mi);
        windowMenuItem = (JRadioButtonMenuItem) mi;
        bg.add(mi);

        // Modifiable scale, use mouse wheel
        mi = new FontAdjust.FontRadioButtonMenuItem("Zoom");
        mi.setToolTipText("Image size is change with mouse wheel and it can be dragged around");
        mi.addActionListener(this);
        if (sizingType == SizingType.zoomsize) {
            mi.setSelected(true);
        }
        mi.setActionCommand("zoom");
        popupMenu.add(mi);
        zoomMenuItem = (JRadioButtonMenuItem) mi;
        bg.add(mi);

        popupMenu.addSeparator();

        // The transform commands replace the current entry with a new image; see actionPerformed.
        mi = new FontAdjust.FontMenuItem("Mirror");
        mi.setToolTipText("Flip horizontally");
        mi.addActionListener(this);
        mi.setActionCommand("flipH");
        popupMenu.add(mi);

        mi = new FontAdjust.FontMenuItem("Upside/down");
        mi.setToolTipText("Flip vertically");
        mi.addActionListener(this);
        mi.setActionCommand("flipV");
        popupMenu.add(mi);

        mi = new FontAdjust.FontMenuItem("Rotate +90°");
        mi.setToolTipText("Flip vertically");
        mi.addActionListener(this);
        mi.setActionCommand("R+");
        popupMenu.add(mi);

        mi = new FontAdjust.FontMenuItem("Rotate -90°");
        mi.setToolTipText("Flip vertically");
        mi.addActionListener(this);
        mi.setActionCommand("R-");
        popupMenu.add(mi);

        mi = new FontAdjust.FontMenuItem("Rotate 180°");
        mi.setToolTipText("Flip vertically");
        mi.addActionListener(this);
        mi.setActionCommand("R");
        popupMenu.add(mi);

        popupMenu.addSeparator();

        mi = new FontAdjust.FontMenuItem("Copy");
        mi.addActionListener(this);
        mi.setToolTipText("Copy image clipboard");
        mi.setActionCommand("copy");
        popupMenu.add(mi);

        mi = new FontAdjust.FontMenuItem("Save");
        mi.addActionListener(this);
        mi.setToolTipText("Save image to a file");
        mi.setActionCommand("save");
        popupMenu.add(mi);

        mi = new FontAdjust.FontMenuItem("Load");
        mi.addActionListener(this);
        mi.setToolTipText("Load more images");
        mi.setActionCommand("load");
        popupMenu.add(mi);

        mi = new FontAdjust.FontMenuItem("Sort on names");
        mi.addActionListener(this);
        mi.setToolTipText("Sort images according to name");
        mi.setActionCommand("sort");
        popupMenu.add(mi);

        // Buttons below pane
        buttonPanel = new JPanel();

        // Left and right buttons step through imageList with the "<" and ">" commands.
        leftButton = new FontAdjust.FontButton("<");
        buttonPanel.add(leftButton);
        leftButton.setActionCommand("<");
        leftButton.setPreferredSize(button1Dimensions);
        leftButton.addActionListener(this);
        rightButton = new FontAdjust.FontButton(">");
        buttonPanel.add(rightButton);
        rightButton.addActionListener(this);
        rightButton.setPreferredSize(button1Dimensions);
        rightButton.setActionCommand(">");

        buttonPanel.add(Box.createHorizontalStrut(20));

        // Switches to the thumbnail grid; hidden together with the arrows when fewer than two
        // images are loaded.
        viewButton = new FontAdjust.FontButton("All");

        buttonPanel.add(viewButton);
        viewButton.addActionListener(this);
        viewButton.setPreferredSize(button2Dimensions);
        viewButton.setActionCommand("all");

        add(buttonPanel, BorderLayout.SOUTH);

        imagePanel.setFocusable(true);

        // The listener is added to every component of the frame, so keys work whichever child has
        // focus. Each handled key is consumed so it fires only once when it reaches several
        // components.
        MySwingUtil.addKeyListenerAll(this, new KeyListener() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.isConsumed()) {
                    return;
                }
                // Key codes 37 and 39 pan by 10 pixels in zoom mode and otherwise step to the
                // previous or next image.
                if (event.getKeyCode() == 37) {
                    if (sizingType == SizingType.zoomsize) {
                        imagePanel.moveImage(-10, 0);
                    } else {
                        PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "<"));
                    }
                    event.consume();
                } else if (event.getKeyCode() == 39) {
                    if (sizingType == SizingType.zoomsize) {
                        imagePanel.moveImage(10, 0);
                    } else {
                        PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, ">"));
                    }
                    event.consume();
                } else if (event.getKeyCode() == 33) {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "<<"));
                    event.consume();
                } else if (event.getKeyCode() == 34) {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, ">>"));
                    event.consume();
                } else if (event.getKeyCode() == KeyEvent.VK_HOME) {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "home"));
                    event.consume();
                } else if (event.getKeyCode() == KeyEvent.VK_END) {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "end"));
                    event.consume();
                } else if (event.getKeyCode() == 38) {
                    if (sizingType == SizingType.zoomsize) {
                        imagePanel.moveImage(0, -10);
                    } else {
                        PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "all"));
                    }
                    event.consume();
                } else if (event.getKeyCode() == 40) {
                    if (sizingType == SizingType.zoomsize) {
                        imagePanel.moveImage(0, 10);
                    } else {
                        PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "single"));
                    }
                    event.consume();
                } else if (event.getKeyCode() == 32) {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, imagePanel.isAll() ? "single" : "all"));
                    event.consume();
                } else if (Character.toUpperCase(event.getKeyChar()) == 'R') {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "R+"));
                    event.consume();
                } else if (Character.toUpperCase(event.getKeyChar()) == 'M') {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "flipH"));
                    event.consume();
                } else if (Character.toUpperCase(event.getKeyChar()) == 'U') {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "flipV"));
                    event.consume();
                } else if (Character.toUpperCase(event.getKeyChar()) == 19) {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "save"));
                    event.consume();
                } else if (Character.toUpperCase(event.getKeyChar()) == 3) {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "copy"));
                    event.consume();
                } else if (Character.toUpperCase(event.getKeyChar()) == 12) {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "load"));
                    event.consume();
                } else if (event.getKeyChar() == '+') {
                    imagePanel.adjustZoom(0.1);
                    event.consume();
                } else if (event.getKeyChar() == '-') {
                    imagePanel.adjustZoom(-0.1);
                    event.consume();
                } else if (Character.toLowerCase(event.getKeyChar()) == 'z') {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "zoom"));
                    event.consume();
                } else if (Character.toLowerCase(event.getKeyChar()) == 'w') {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "window"));
                    event.consume();
                } else if (event.getKeyChar() == '½') {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "½"));
                    event.consume();
                } else if (event.getKeyChar() == '1') {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "1"));
                    event.consume();
                } else if (event.getKeyChar() == '2') {
                    PopupImage.this.actionPerformed(new ActionEvent(imagePanel, 0, "2"));
                    event.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent event) {
            }

            @Override
            public void keyTyped(KeyEvent event) {
            }

        });

        buttonPanel.setComponentPopupMenu(popupMenu);
        // Pushes the starting mode into the panel and hides the buttons while the list is still
        // empty.
        imagePanel.sizing(sizingType);
        enableButtons();
        pack();
    }

    /**
     * Brings the radio items in line with the static sizingType after it has been changed by a key
     * instead of a menu click.
     */
    public void setMenuSizing() {
        if (sizingType == SizingType.halfsize) {
            halfMenuItem.setSelected(true);
        } else if (sizingType == SizingType.actualsize) {
            actualMenuItem.setSelected(true);
        } else if (sizingType == SizingType.doublesize) {
            doubleMenuItem.setSelected(true);
        } else if (sizingType == SizingType.resize) {
            windowMenuItem.setSelected(true);
        } else if (sizingType == SizingType.zoomsize) {
            zoomMenuItem.setSelected(true);
        }
    }

    /**
     * Arrows are enabled only when a neighbour exists, and the whole button row is hidden when
     * fewer than two images are loaded. Example: with 3 images and index 2, left is enabled and
     * right is disabled.
     */
    public void enableButtons() {
        leftButton.setEnabled(imageList.size() > 1 && index > 0);
        rightButton.setEnabled(imageList.size() > 1 && index < imageList.size() - 1);
        leftButton.setVisible(imageList.size() > 1);
        viewButton.setVisible(imageList.size() > 1);
        rightButton.setVisible(imageList.size() > 1);
        buttonPanel.setVisible(imageList.size() > 1);
    }

    /**
     * Resolves a name to an image. It first tries the Images folder under the data path, then the
     * path as given; each time it tries the exact name, then with ".png", then with ".jpg". Any
     * failure, including an undecodable file, yields null.
     */
    private ImageEntry getImageFile(String path) {
        try {
            File f = new File(Support.getDataPath() + "/Images/" + path);
            // Each lookup replaces f only when the previous candidate does not exist, so the first
            // existing candidate wins.
            if (!f.exists()) { // try with .png extention
                f = new File(Support.getDataPath() + "/Images/" + path + ".png");
            }
            if (!f.exists()) { // ... or .jpg
                f = new File(Support.getDataPath() + "/Images/" + path + ".jpg");
            }
            if (f.exists()) {
                BufferedImage image = ImageIO.read(f);
                if (image != null) {
                    return new ImageEntry(image, f.getAbsolutePath(), f.getName());
                }
            }
        } catch (Exception e) {
        }
        try {
            File f = new File(path);
            if (!f.exists()) { // try with .png extention
                f = new File(path + ".png");
            }
            if (!f.exists()) { // ... or .jpg
                f = new File(path + ".jpg");
            }
            if (!f.exists()) {
                return null;
            }

            BufferedImage image = ImageIO.read(f);
            if (image == null) {
                return null;
            }

            return new ImageEntry(image, f.getAbsolutePath(), f.getName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same lookup order as getImageFile, but it builds the entry through the File constructor. An
     * undecodable file therefore gives an entry with a null image rather than null.
     */
    private ImageEntry getImageFile2(String path) {
        try {
            File f = new File(Support.getDataPath() + "/Images/" + path);
            if (!f.exists()) { // try with .png extention
                f = new File(Support.getDataPath() + "/Images/" + path + ".png");
            }
            if (!f.exists()) { // ... or .jpg
                f = new File(Support.getDataPath() + "/Images/" + path + ".jpg");
            }
            if (f.exists()) {
                return new ImageEntry(f);
            }
        } catch (Exception e) {
        }
        try {
            File f = new File(path);
            if (!f.exists()) { // try with .png extention
                f = new File(path + ".png");
            }
            if (!f.exists()) { // ... or .jpg
                f = new File(path + ".jpg");
            }
            if (!f.exists()) {
                return null;
            }

            return new ImageEntry(f);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries the text as a full URL first, then relative to a fixed remote base, and finally as a
     * local file through getImageFile. A malformed URL throws, which moves on to the next step.
     */
    private ImageEntry getImage(String path) {
        try {
            URL url = new URL(path);
            BufferedImage image = ImageIO.read(url);
            if (image != null) {
                // The name is the text after the last '/' of the URL's file part; for example
                // "/dir/pic.png" gives "pic.png".
                String name = url.getFile();
                int i = name.lastIndexOf('/');
                if (i >= 0) {
                    name = name.substring(i + 1);
                }
                return new ImageEntry(image, url.toString(), name);
            }
        } catch (Exception e) {
        }

        try {
            URL url = new URL("http://images.example/pic/Projects/TestController/images/" + path);
            BufferedImage image = ImageIO.read(url);
            if (image != null) {
                String name = url.getFile();
                int i = name.lastIndexOf('/');
                if (i >= 0) {
                    name = name.substring(i + 1);
                }
                return new ImageEntry(image, url.toString(), name);
            }
        } catch (Exception e) {
        }

        return getImageFile(path);
    }

    /**
     * Lists matching files in one folder. The parent folder is the directory; the last name part
     * goes through CharacterEscapes.forSimpleSearch and is compiled as a pattern that must match
     * whole file names. A bare name with no parent searches the Images folder under the data path.
     * Returns absolute paths.
     */
    private List<String> getFileList(String path) {
        List<String> list = new ArrayList<>();

        File f = new File(path);
        path = f.getParent();
        Pattern pattern = Pattern.compile(CharacterEscapes.forSimpleSearch(f.getName()));

        if (path == null) {
            path = Support.getDataPath() + "/Images";
        }
        f = new File(path);
        if (!f.isDirectory()) {
            return list;
        }
        for (File ff : f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return pattern.matcher(name).matches();
            }
        })) {
            list.add(ff.getAbsolutePath());
        }

        return list;
    }

    /**
     * Adds an already decoded image, such as one produced elsewhere in the program. When the list
     * is full the image is silently dropped. If allowDuplicates is false and the path is already
     * loaded, the existing entry is reused, so showFirstLoaded then displays that one.
     */
    public synchronized void addImage(BufferedImage image, String path, String name, boolean allowDuplicates) {
        if (image == null) {
            return;
        }

        if (imageList.size() >= MAX_IMAGES) {
            return;
        }
        ImageEntry ie = new ImageEntry(image, path, name);
        ImageEntry i = allowDuplicates ? null : hasImage(ie);
        if (i == null) {
            imageList.add(ie);
        } else {
            ie = i;
        }
        if (showFirstLoaded) {
            showFirstLoaded = false;
            index = imageList.indexOf(ie);
            imagePanel.setImage(imageList.get(index));
        }

        enableButtons();
        // Refresh the overview when all images are shown
        if (imageList.size() > 1 && imagePanel.isAll()) {
            imagePanel.repaint();
        }
    }

    /**
     * Entry point for background loads, run on the event thread via addImageAsync. Null or
     * undecodable entries are skipped, and a path already in the list is never added twice.
     */
    private synchronized void addImage(ImageEntry image) {
        if (image == null || !image.isValid()) {
            return;
        }

        if (imageList.size() >= MAX_IMAGES) {
            return;
        }
        ImageEntry i = hasImage(image);
        if (i == null) {
            imageList.add(image);
        } else {
            image = i;
        }
        if (showFirstLoaded) {
            showFirstLoaded = false;
            index = imageList.indexOf(image);
            imagePanel.setImage(imageList.get(index));
        }

        enableButtons();
        // Refresh the overview when all images are shown
        if (imageList.size() > 1 && imagePanel.isAll()) {
            imagePanel.repaint();
        }
    }

    /**
     * Hands an entry to the event thread so that imageList and the panel are changed only there;
     * callers may be background threads.
     */
    public void addImageAsync(ImageEntry image) {
        if (image == null) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                addImage(image);
            }
        });
    }

    /**
     * Adds a whole batch in one queued task, keeping the batch order.
     */
    public void addImageAsync(List<ImageEntry> imageEntry) {
        if (imageEntry == null || imageEntry.size() == 0) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (ImageEntry i : imageEntry) {
                    addImage(i);
                }
            }
        });
    }

    /**
     * Loader thread that starts itself in its constructor. For each path it expands wildcards or
     * resolves single names, sends each entry to the event thread, and sorts the list at the end.
     */
    private class Added extends Thread {
        List<String> path = new ArrayList<>();

        public Added(String path) {
            this.path.add(path);
            this.start();
        }

        public Added(List<String> path) {
            // Keeps the caller's list itself, not a copy; addedAdd passes fresh or finished lists.
            this.path = path;
            this.start();
        }

        @Override
        public void run() {
            for (String pp : path) {
                if (pp.contains("*") || pp.contains("?")) {
                    for (String fname : getFileList(pp)) {
                        addImageAsync(getImageFile(fname));
                    }
                } else {
                    addImageAsync(getImage(pp));
                }
                // Reads the list size from this thread to stop early once the cap is reached.
                // Queued adds may still be pending, so more entries than the cap can be posted,
                // but addImage rejects them.
                if (imageList.size() >= MAX_IMAGES) {
                    break;
                }
            }
            // The sort is queued after this thread's own adds, so it runs once they are in the
            // list.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    sortImages();
                }
            });
        }
    }

    /**
     * Spreads many paths over several loader threads, 15 paths each, while more than 30 remain.
     * The rest go to one last thread. Example: 47 paths give two threads of 15 and a final one of
     * 17. The passed list is emptied as chunks are taken.
     */
    private void addedAdd(List<String> paths) {
        while (paths.size() > 30) {
            List<String> part = new ArrayList<>();
            for (int i = 0; i < 15; i++) {
                part.add(paths.get(0));
                paths.remove(0);
            }
            if (imageList.size() < MAX_IMAGES) {
                new Added(part);
            }
        }

        if (imageList.size() < MAX_IMAGES) {
            new Added(paths);
        }

    }

    public void addImage(String path) {
        if (new File(path).isDirectory()) {
            addedAdd(getFileList(path += "/*"));
        } else {
            new Added(path);
        }
    }

    /**
     * With askLoadImages the chooser is opened later on the event thread, after the caller has
     * finished showing the window.
     */
    public void showDefault(boolean askLoadImages) {
        enableButtons();
        if (askLoadImages) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    loadImages();
                }
            });
        }
    }

    private void loadImages() {
        final JFileChooser fileChooser = new FontAdjust.FontFileChooser();
        fileChooser.setDialogTitle("Load image files or directories");
        try {
            fileChooser.setCurrentDirectory(new File(defaultPath == null ? Support.getDataPath() : defaultPath));
        } catch (Exception e) {
            System.out.println("Failed to set director: " + Support.getDataPath());
        }
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setMultiSelectionEnabled(true);

        fileChooser.setFileFilter(new FileNameExtensionFilter("JPG & PNG Images", "jpg", "png"));
        fileChooser.setAcceptAllFileFilterUsed(true);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            List<String> paths = new ArrayList<String>();
            for (File f : fileChooser.getSelectedFiles()) {
                if (f.isDirectory()) {
                    paths.add(f.getAbsolutePath() + "/*");
                } else {
                    paths.add(f.getAbsolutePath());
                }
            }

            showFirstLoaded = true;
            addedAdd(paths);
            defaultPath = fileChooser.getCurrentDirectory().toString();
        }
    }

    /**
     * Returns the open popup, bringing it forward, or creates one placed 50 pixels above the main
     * frame. The position is clamped so it never starts off the top or left edge of the screen.
     */
    static public synchronized PopupImage getPopup() {
        if (popupImage != null) {
            popupImage.requestFocus();
            return popupImage;
        }
        popupImage = new PopupImage();
        Point location = Main.main.frame.getLocationOnScreen();
        location.y -= 50;
        if (location.y < 0) {
            location.y = 0;
        }
        if (location.x < 0) {
            location.x = 0;
        }
        popupImage.setLocation(location);
        popupImage.setVisible(true);

        return popupImage;
    }

    public void setShowFirstLoaded() {
        showFirstLoaded = true;
    }

    /**
     * Disposing fires the windowClosed listener, which also empties the image list.
     */
    static public void closeAll() {
        if (popupImage != null) {
            popupImage.dispose();
            popupImage = null;
        }
    }

    static public void windowShow() {
        if (popupImage != null) {
            popupImage.requestFocus();
        }
    }

    /**
     * Saves the current image as PNG, adding ".png" through Support.fileWithOptinalDefaults. On an
     * existing file, Yes equals OK_OPTION and writes, No reopens the chooser, and Cancel stops. A
     * failed write also reopens the chooser. A confirmed save moves the data path to the chosen
     * folder.
     */
    public void saveImage() {
        final JFileChooser fc = new FontAdjust.FontFileChooser();
        try {
            fc.setCurrentDirectory(new File(Support.getDataPath()));
        } catch (Exception e) {
            System.out.println("Failed to set director: " + Support.getDataPath());
        }
        fc.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
        fc.setAcceptAllFileFilterUsed(false);
        while (true) {
            if (fc.showDialog(null, "Save image") != JFileChooser.APPROVE_OPTION) {
                break;
            }

            int option = JOptionPane.OK_OPTION;
            File f = Support.fileWithOptinalDefaults(fc.getSelectedFile().getAbsolutePath(), null, ".png");

            if (option == JOptionPane.OK_OPTION && f.exists()) {
                option = JOptionPane.showConfirmDialog(null, "File exists, overwrite?", "File exists",
                        JOptionPane.YES_NO_CANCEL_OPTION);
                if (option == JOptionPane.CANCEL_OPTION) {
                    break;
                }
            }
            if (option == JOptionPane.OK_OPTION) {
                Support.setDataPath(fc.getCurrentDirectory().getPath());
                try {
                    ImageIO.write(imageList.get(index).getFullImage(), "png", f);
                    break;
                } catch (java.io.IOException e) {
                    JOptionPane.showMessageDialog(null, "Failed to write image: " + e.getMessage(), "Save image",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Clipboard wrapper that offers the image in the single image flavor and refuses every other
     * flavor.
     */
    static class ImageSelection implements Transferable {
        private Image image;

        public ImageSelection(Image image) {
            this.image = image;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{ DataFlavor.imageFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (!DataFlavor.imageFlavor.equals(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }

    /**
     * Sorts by name while keeping the same picture current: its new position is found again after
     * the sort. Example: current "b" at index 0 in [b, a] ends at index 1 in [a, b].
     */
    public void sortImages() {
        if (imageList.size() == 0) {
            return;
        }
        ImageEntry imageObj = imageList.get(index);
        imageList.sort(null);
        index = imageList.indexOf(imageObj);
        if (imagePanel.isAll()) {
            imagePanel.repaint();
        }
        enableButtons();
    }

    /**
     * Puts the full-size current image on the system clipboard with no owner callback.
     */
    public void copyImage() {
        ImageSelection imgSel = new ImageSelection(imageList.get(index).getFullImage());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }

    /**
     * Drawing surface with two modes. If `image` is set it draws one picture; if `images` is set
     * it draws a grid. Setting one clears the other. Zoom, offsets and drag state apply only to
     * the single picture.
     */
    private class ImagePanel extends JPanel implements ImageObserver, MouseListener, MouseWheelListener,
            MouseMotionListener {
        private ImageEntry image = null;
        private List<ImageEntry> images = null;
        /**
         * Draw rectangle computed by setScale: w0/h0 is the top-left corner and dw/dh the size.
         * Grid painting reuses w0 and h0 as scratch space.
         */
        private int dw = 0, dh = 0, w0 = 0, h0 = 0;
        private SizingType sizingType = SizingType.resize;
        private double zoom = 1;
        private int xofs = 0;
        private int yofs = 0;
        private boolean dragOn = false;
        private int dragx0 = 0;
        private int dragy0 = 0;

        ImagePanel() {
            addMouseListener(this);
            addMouseWheelListener(this);
            addMouseMotionListener(this);
        }

        /**
         * Identity check: flips and rotations produce a new entry, so they always redraw, while
         * choosing the same entry again does nothing. Zoom and pan reset for each new picture.
         */
        public void setImage(ImageEntry image) {
            if (this.image == image) {
                return;
            }
            this.xofs = 0;
            this.yofs = 0;
            this.zoom = 1;
            this.image = image;
            this.images = null;
            enableButtons();
            repaint();
            setTitle("Image   -   " + image.name + "      " + image.getFullImage().getWidth() + " × " +
                    image.getFullImage().getHeight());
        }

        /**
         * Switches to the grid. The title shows the count and, in development mode, the summed
         * memory estimate from ImageEntry.size.
         */
        public void setImages(List<ImageEntry> ie) {
            if (this.images == ie) {
                return;
            }
            this.xofs = 0;
            this.yofs = 0;
            this.zoom = 1;
            this.images = ie;
            this.image = null;
            enableButtons();
            repaint();
            if (Support.devlop) {
                long sz = 0;
                for (ImageEntry iee : ie) {
                    sz += iee.size();
                }
                setTitle("Image   -   " + imageList.size() + " images, estimated memory usage " +
                        StringUtil.formatDoubleEE(sz, true, 3) + "b");
            } else {
                setTitle("Image   -   " + imageList.size() + " images");
            }
        }

        /**
         * Any mode change resets zoom and panning, so a zoom level never carries into another
         * mode.
         */
        public void sizing(SizingType sizingType) {
            this.xofs = 0;
            this.yofs = 0;
            this.zoom = 1;
            this.sizingType = sizingType;
            repaint();
        }

        public boolean isAll() {
            if (images != null) {
                return true;
            }
            return false;
        }

        /**
         * Fits the picture into the panel's inner area for the current mode. A fixed-scale mode
         * uses its scale only if the whole picture fits; otherwise it falls back to fitting the
         * window. Any spare space is split evenly to centre the picture.
         */
        private void setScale() {
            if (this.image == null) {
                return;
            }

            int iw = this.image.getFullImage().getWidth(null);
            int ih = this.image.getFullImage().getHeight(null);
            if (ih == 0 || iw == 0) {
                return;
            }
            dw = getWidth() - getInsets().left - getInsets().right;
            dh = getHeight() - getInsets().top - getInsets().bottom;
            w0 = 0;
            h0 = 0;
            int x;

            switch (sizingType) {
                case resize:
                    // First tries full height: if the width this gives fits, the picture is
                    // centred horizontally. Otherwise it uses full width and centres vertically.
                    // Example: a 400×200 picture in a 300×300 panel gives width 600, which does
                    // not fit, so it is drawn at 300×150 with h0 = 75.
                    if ((x = (int) ((double) iw / ih * dh)) <= dw) {
                        w0 = (dw - x) / 2;
                        dw = x;
                    } else if ((x = (int) ((double) ih / iw * dw)) <= dh) {
                        h0 = (dh - x) / 2;
                        dh = x;
                    }
                    break;
                case actualsize:
                    // Example: a 200×100 picture in a 500×350 panel fits at its own size, with w0
                    // = 150 and h0 = 125.
                    if (iw <= dw && ih <= dh) {
                        w0 = (dw - iw) / 2;
                        h0 = (dh - ih) / 2;
                        dw = iw;
                        dh = ih;
                    } else if ((x = (int) ((double) iw / ih * dh)) <= dw) {
                        w0 = (dw - x) / 2;
                        dw = x;
                    } else if ((x = (int) ((double) ih / iw * dw)) <= dh) {
                        h0 = (dh - x) / 2;
                        dh = x;
                    }
                    break;
                case doublesize:
                    if (iw * 2 <= dw && ih * 2 <= dh) {
                        w0 = (dw - iw * 2) / 2;
                        h0 = (dh - ih * 2) / 2;
                        dw = iw * 2;
                        dh = ih * 2;
                    } else if ((x = (int) ((double) iw / ih * dh)) <= dw) {
                        w0 = (dw - x) / 2;
                        dw = x;
                    } else if ((x = (int) ((double) ih / iw * dw)) <= dh) {
                        h0 = (dh - x) / 2;
                        dh = x;
                    }
                    break;
                case halfsize:
                    // Integer halving, so odd sizes round down: a 301-pixel width is drawn 150
                    // wide.
                    if (iw / 2 <= dw && ih / 2 <= dh) {
                        w0 = (dw - iw / 2) / 2;
                        h0 = (dh - ih / 2) / 2;
                        dw = iw / 2;
                        dh = ih / 2;
                    } else if ((x = (int) ((double) iw / ih * dh)) <= dw) {
                        w0 = (dw - x) / 2;
                        dw = x;
                    } else if ((x = (int) ((double) ih / iw * dw)) <= dh) {
                        h0 = (dh - x) / 2;
                        dh = x;
                    }
                    break;
                case zoomsize:
                    // Centres the zoomed picture and then shifts it by the pan offsets. It may be
                    // larger than the panel and is then clipped.
                    w0 = (int) ((dw - iw * zoom) / 2) + xofs;
                    h0 = (int) ((dh - ih * zoom) / 2) + yofs;
                    dw = (int) (iw * zoom);
                    dh = (int) (ih * zoom);
                    break;
            }
        }

        /**
         * Lays out one equal cell per image in row-major order. Starting from about the square
         * root of the count as the number of columns, it adds columns while cells come out wider
         * than tall, up to 10 tries. Example: 5 images in 500×350 start at 2 columns, try 3
         * columns by 2 rows, and get cells 156×167, which are tall enough, so that layout is kept.
         */
        private List<Rectangle> getAllPositions() {
            List<Rectangle> list = new ArrayList<>(images.size());
            int n = images.size();
            int wcnt = n < 3 ? n : (int) Math.sqrt(n);
            int hcnt = 0;
            int wimg = 0;
            int himg = 0;
            int x0, y0;
            int wpos, hpos;

            int marginx = 10;
            int marginy = 8;

            // Above 50 and above 200 images the gaps between cells shrink, leaving more room for
            // the thumbnails.
            if (n > 200) {
                marginx = 4;
                marginy = 2;
            } else if (n > 50) {
                marginx = 8;
                marginy = 6;
            }

            int m = 0;
            do {
                ++m;
                // Never more than n − 1 columns. With two images it stays at two columns, giving
                // one row.
                if (wcnt < (n - 1)) {
                    ++wcnt;
                }
                hcnt = (n + wcnt - 1) / wcnt;
                if (hcnt == 0) {
                    hcnt = 1;
                }
                wimg = getWidth() / wcnt - marginx;
                himg = getHeight() / hcnt - marginy;
            } while (himg < wimg && hcnt > 1 && m < 10);

            for (hpos = 0; hpos < hcnt; hpos++) {
                for (wpos = 0; wpos < wcnt; wpos++) {
                    x0 = getWidth() * wpos / wcnt + marginx / 2;
                    y0 = getHeight() * hpos / hcnt + marginy / 2;

                    list.add(new Rectangle(x0, y0, wimg, himg));

                    // The last row may be partly filled; the loops stop as soon as every image has
                    // a cell.
                    if (list.size() >= images.size()) {
                        break;
                    }
                }
                if (list.size() >= images.size()) {
                    break;
                }
            }
            if (list.size() > images.size()) {
                System.out.println("Overflow in list");
            }
            return list;
        }

        /**
         * Applies only in zoom mode and keeps the zoom between 0.1 and 10. Example: at 0.15, a
         * step of −0.1 gives 0.05, which is raised to 0.1.
         */
        public void adjustZoom(double delta) {
            if (sizingType == SizingType.zoomsize) {
                zoom += delta;
                if (zoom < 0.1) {
                    zoom = 0.1;
                }
                if (zoom > 10) {
                    zoom = 10;
                }
                repaint();
            }
        }

        /**
         * Pans by the given pixels and limits each offset to plus or minus the picture's zoomed
         * size, so it cannot be pushed arbitrarily far away.
         */
        public void moveImage(int dx, int dy) {
            if (image == null) {
                return;
            }
            xofs += dx;
            yofs += dy;

            int w = (int) (image.getFullImage().getWidth(null) * zoom);
            int h = (int) (image.getFullImage().getHeight(null) * zoom);
            if (xofs < -w) {
                xofs = -w;
            }
            if (xofs > w) {
                xofs = w;
            }
            if (yofs < -h) {
                yofs = -h;
            }
            if (yofs > h) {
                yofs = h;
            }

            repaint();
        }

        /**
         * Copies the Graphics so colour changes do not leak back to the caller. The background is
         * filled first, then either the single picture or every thumbnail is drawn.
         */
        @Override
        public void paint(Graphics gh) {
            Graphics2D g2 = (Graphics2D) gh.create();
            g2.setColor(Color.LIGHT_GRAY);
            g2.fillRect(0, 0, getWidth(), getHeight());

            if (image != null) {
                setScale();
                g2.drawImage(this.image.getFullImage(), w0, h0, dw, dh, this);
            } else if (images != null) {
                List<Rectangle> list = getAllPositions();
                for (int i = 0; i < list.size(); i++) {
                    Rectangle r = list.get(i);
                    Image img = images.get(i).getSmallImage();

                    // The cell of the current index is filled 20 levels lighter than the
                    // background to mark it.
                    if (i == index) {
                        g2.setColor(new Color(Color.LIGHT_GRAY.getRed() + 20, Color.LIGHT_GRAY.getGreen() + 20,
                                Color.LIGHT_GRAY.getBlue() + 20));
                        g2.fillRect(r.x, r.y, r.width, r.height);
                    }
                    int iw = img.getWidth(null);
                    int ih = img.getHeight(null);
                    int dw = r.width;
                    int dh = r.height;
                    w0 = 0;
                    h0 = 0;
                    int x;
                    // Each thumbnail is fitted into its cell by the same
                    // full-height-else-full-width rule as window mode.
                    if ((x = (int) ((double) iw / ih * dh)) <= dw) {
                        w0 = (dw - x) / 2;
                        dw = x;
                    } else if ((x = (int) ((double) ih / iw * dw)) <= dh) {
                        h0 = (dh - x) / 2;
                        dh = x;
                    }

                    g2.drawImage(img, w0 + r.x, h0 + r.y, dw, dh, this);
                }
            }
            g2.dispose();

        }

        /**
         * In the grid, a click on a cell makes that picture current and switches to single view.
         * In single view, it takes focus so the key listener receives keys.
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            if (images != null) {
                List<Rectangle> list = getAllPositions();
                for (int i = 0; i < list.size(); i++) {
                    Rectangle r = list.get(i);
                    if (r.contains(e.getX(), e.getY())) {
                        index = i;
                        setImage(images.get(i));
                    }
                }
            } else {
                requestFocusInWindow();
                requestFocus();
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        /**
         * Dragging is armed only for a single picture in zoom mode; the press point is the start
         * of the first drag step.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            dragOn = (sizingType == SizingType.zoomsize && image != null);
            dragx0 = e.getX();
            dragy0 = e.getY();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            dragOn = false;
        }

        /**
         * Each wheel notch changes the zoom by 0.1, and turning the wheel away from the user
         * (negative rotation) zooms in.
         */
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (sizingType == SizingType.zoomsize) {
                adjustZoom(-e.getWheelRotation() / 10.0);
            }
        }

        /**
         * Moves by the difference from the last mouse position, then makes the current point the
         * new reference, so each event pans only by its own step.
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            if (dragOn) {
                int dx = e.getX() - dragx0;
                int dy = e.getY() - dragy0;
                dragx0 = e.getX();
                dragy0 = e.getY();
                moveImage(dx, dy);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {

        }
    }

    /**
     * Mirrors left to right pixel by pixel into a new ARGB image; the source entry is left
     * unchanged.
     */
    private ImageEntry flipHImage(ImageEntry image) {
        BufferedImage bi = image.getFullImage();
        int w = bi.getWidth();
        int h = bi.getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int pixel = bi.getRGB(x, y);
                result.setRGB(w - x - 1, y, pixel);
            }
        }

        return new ImageEntry(result, image.path, image.name);
    }

    /**
     * Mirrors top to bottom pixel by pixel into a new ARGB image.
     */
    private ImageEntry flipVImage(ImageEntry image) {
        BufferedImage bi = image.getFullImage();
        int w = bi.getWidth();
        int h = bi.getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int pixel = bi.getRGB(x, y);
                result.setRGB(x, h - y - 1, pixel);
            }
        }

        return new ImageEntry(result, image.path, image.name);
    }

    /**
     * Turns 90° clockwise into an image with width and height swapped: pixel (x, y) moves to (h −
     * y − 1, x). Example: in a 4×2 image, the top-left pixel lands at (1, 0), the top-right corner
     * of the 2×4 result.
     */
    private ImageEntry rotateImage(ImageEntry image) {
        BufferedImage bi = image.getFullImage();
        int w = bi.getWidth();
        int h = bi.getHeight();
        BufferedImage result = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int pixel = bi.getRGB(x, y);
                result.setRGB(h - y - 1, x, pixel);
            }
        }

        return new ImageEntry(result, image.path, image.name);
    }

    /**
     * Central dispatcher for menu items, buttons and keys, which all send the same command
     * strings. Navigation commands move `index` and show that entry. Transform commands replace
     * the entry at `index` in imageList.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Sizing commands update the shared static mode, sync the radio items, and reset the
        // panel's zoom and pan.
        if (e.getActionCommand().equals("window")) {
            sizingType = SizingType.resize;
            setMenuSizing();
            imagePanel.sizing(sizingType);
        } else if (e.getActionCommand().equals("1")) {
            sizingType = SizingType.actualsize;
            setMenuSizing();
            imagePanel.sizing(sizingType);
        } else if (e.getActionCommand().equals("½")) {
            sizingType = SizingType.halfsize;
            setMenuSizing();
            imagePanel.sizing(sizingType);
        } else if (e.getActionCommand().equals("2")) {
            sizingType = SizingType.doublesize;
            setMenuSizing();
            imagePanel.sizing(sizingType);
        } else if (e.getActionCommand().equals("zoom")) {
            sizingType = SizingType.zoomsize;
            setMenuSizing();
            imagePanel.sizing(sizingType);
        } else if (e.getActionCommand().equals("all")) {
            // The grid needs at least two images; with fewer the command does nothing.
            if (imageList.size() > 1) {
                imagePanel.setImages(imageList);
            }
        } else if (e.getActionCommand().equals("single")) {
            imagePanel.setImage(imageList.get(index));
        } else if (e.getActionCommand().equals("<")) {
            if (index > 0) {
                --index;
                imagePanel.setImage(imageList.get(index));
            }
        } else if (e.getActionCommand().equals("<<")) {
            if (index > 0) {
                // Jumps are clamped at the ends. Example: index 3 minus 5 becomes 0; in a list of
                // 10, index 8 plus 5 becomes 9.
                index -= 5;
                if (index < 0) {
                    index = 0;
                }
                imagePanel.setImage(imageList.get(index));
            }
        } else if (e.getActionCommand().equals(">")) {
            if (index < imageList.size() - 1) {
                ++index;
                imagePanel.setImage(imageList.get(index));
            }
        } else if (e.getActionCommand().equals(">>")) {
            if (index < imageList.size() - 1) {
                index += 5;
                if (index >= imageList.size()) {
                    index = imageList.size() - 1;
                }
                imagePanel.setImage(imageList.get(index));
            }
        } else if (imageList.isEmpty() && !e.getActionCommand().equals("load")) {
            // With no images loaded, the commands below have nothing to act on, except load.
        } else if (e.getActionCommand().equals("flipH")) {
            imageList.set(index, flipHImage(imageList.get(index)));
            imagePanel.setImage(imageList.get(index));
        } else if (e.getActionCommand().equals("flipV")) {
            imageList.set(index, flipVImage(imageList.get(index)));
            imagePanel.setImage(imageList.get(index));
        } else if (e.getActionCommand().equals("R+")) {
            imageList.set(index, rotateImage(imageList.get(index)));
            imagePanel.setImage(imageList.get(index));
        } else if (e.getActionCommand().equals("R-")) {
            // −90° is three clockwise turns and 180° is two, each pass building a fresh image.
            imageList.set(index, rotateImage(rotateImage(rotateImage(imageList.get(index)))));
            imagePanel.setImage(imageList.get(index));
        } else if (e.getActionCommand().equals("R")) {
            imageList.set(index, rotateImage(rotateImage(imageList.get(index))));
            imagePanel.setImage(imageList.get(index));
        } else if (e.getActionCommand().equals("home")) {
            index = 0;
            imagePanel.setImage(imageList.get(index));
        } else if (e.getActionCommand().equals("end")) {
            index = imageList.size() - 1;
            imagePanel.setImage(imageList.get(index));
        } else if (e.getActionCommand().equals("save")) {
            saveImage();
        } else if (e.getActionCommand().equals("load")) {
            loadImages();
        } else if (e.getActionCommand().equals("sort")) {
            sortImages();
        } else if (e.getActionCommand().equals("copy")) {
            copyImage();
        }
    }

    /**
     * Rebuilds a script that reopens the popup at its location and reloads every image with a
     * stored path. Entries without a path are skipped and paths with spaces are quoted.
     */
    static public List<String> generateScript() {
        List<String> list = new ArrayList<>();
        if (popupImage == null) {
            return list;
        }
        list.add("; Image view including all loaded files");
        list.add("#ShowPopupSystem Image " + popupImage.generateLocationParams());

        StringBuilder sb = new StringBuilder();
        boolean firstLine = true;
        for (ImageEntry ie : popupImage.imageList) {
            if (ie.path == null || ie.path.length() == 0) {
                continue;
            }
            // Starts a new line once the buffer passes 50 characters and the next path would push
            // it beyond 100. Lines after the first start with "- ". Example: with 60 characters
            // buffered, a 45-character path goes on a new line.
            if (sb.length() > 50 && sb.length() + ie.path.length() > 100) {
                list.add("#ShowImage " + (firstLine ? "" : "- ") + sb.toString());
                sb.setLength(0);
                firstLine = false;
            }
            if (sb.length() > 0) {
                sb.append(" ");
            }
            if (ie.path.contains(" ")) {
                sb.append("\"");
                sb.append(ie.path);
                sb.append("\"");
            } else {
                sb.append(ie.path);
            }
        }
        if (sb.length() > 0) {
            list.add("#ShowImage " + (firstLine ? "" : "- ") + sb.toString());
        }

        return list;
    }

    /**
     * Forwards to the open popup's alignGrid; nothing happens when no popup is open.
     */
    static public void alignGridAll(int pixels) {
        if (popupImage == null) {
            return;
        }
        popupImage.alignGrid(pixels);
    }
}
