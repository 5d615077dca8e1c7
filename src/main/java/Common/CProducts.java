/*
 * Loads product templates and package definitions from XML files into Swing list models, renders
 * cart proof images, and runs checkout. Products come either from a plain products folder or from
 * a TEPS packages folder, depending on a preference. Both sources are parsed into TEProduct
 * objects with landscape and portrait layer layouts and sorted by ascending priority. Cart state
 * lives on disk in one folder per client remote address, with an .xml file and a .png file per
 * print id. checkoutCartItems reads those files back, applies the first package whose rules are
 * met, appends tax and shipping lines, writes a receipt and moves each file onward.
 */
package Common;

import Bamboo.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;

public class CProducts {
    /**
     * Reads "teplate.xml" from every product folder and drops folders whose template yields null,
     * so one broken template only hides that product. The result is in ascending priority order,
     * and products without a priority get 99, so they sort after any that set a lower one.
     */
    public static DefaultListModel<TEProduct> getProducts() {
    DefaultListModel productPaths = CFile.loadProducts(Config.DEFAULT_PRODUCTS_FOLDER);
    DefaultListModel<TEProduct> productList = new DefaultListModel();
    for (int i=0;i<productPaths.size();i++) {
        TEProduct tp = getProductData(productPaths.get(i).toString()+File.separator+"teplate.xml");
        if (tp != null) {  productList.addElement(tp); }
    }
    /* sort the list first */
    List<TEProduct> list = new ArrayList<TEProduct>();
    for( int i = 0; i < productList.size(); i++ )
        list.add( productList.get( i ) );
    // Collections.sort is stable, so products with equal priority keep the order the folder loader
    // returned them in.
    Collections.sort( list, new Comparator<TEProduct>() {
        public int compare( TEProduct tp1, TEProduct tp2) {
            return tp1.priority-tp2.priority;
        }
    } );
    productList.removeAllElements();
    for (TEProduct s : list) { productList.addElement(s); }        
    /* end sort */
    return productList;
  }
  /**
   * Same load-and-sort flow as getProducts, but each entry from the "Packages" subfolder of the
   * tepsfolderpath preference is a package file parsed by getTEPProductData.
   */
  public static DefaultListModel<TEProduct> getTEPSPackages() {
    String tepsPackagesFolder = CPrefs.getStringPref("tepsfolderpath")+File.separator+"Packages";
    DefaultListModel productPaths = CFile.loadTEPSPackages(tepsPackagesFolder);
    DefaultListModel<TEProduct> productList = new DefaultListModel();
    for (int i=0;i<productPaths.size();i++) {
        TEProduct tp = getTEPProductData(productPaths.get(i).toString());
        if (tp != null) {  productList.addElement(tp); }
    }
    /* sort the list first */
    List<TEProduct> list = new ArrayList<TEProduct>();
    for( int i = 0; i < productList.size(); i++ )
        list.add( productList.get( i ) );
    Collections.sort( list, new Comparator<TEProduct>() {
        public int compare( TEProduct tp1, TEProduct tp2) {
            return tp1.priority-tp2.priority;
        }
    } );
    productList.removeAllElements();
    for (TEProduct s : list) { productList.addElement(s); }        
    /* end sort */
    return productList;
  }
  /**
   * Parses a product template into a TEProduct, or returns null when the XML has no name or any
   * field fails to parse. Every parse error inside the try is caught and logged, and the partly
   * built product is discarded. Missing optional fields fall back to defaults: priority 99, item
   * and base shipping 0, aspect ratio range 0.0 to 100.0. Width, height and the layer attributes
   * have no default, so a missing value throws and nulls the whole product.
   */
  public static TEProduct getProductData(String filepath) {
    String filecontents = CFile.getFileContents(filepath);
    String productname = CXml.parseXMLString(filecontents,"name",0);
    TEProduct tp = null;
    try {
      if (productname != null) {
          CLog.passiveLog("Found name: "+productname);
          tp = new TEProduct();
          tp.name = productname;
          tp.icon = CXml.parseXMLString(filecontents,"icon",0);
          tp.plucode = CXml.parseXMLString(filecontents,"plucode",0);
          tp.productid = CXml.parseXMLString(filecontents,"productid",0);
          String prioritynum = CXml.parseXMLString(filecontents,"priority",0);
          // A non-numeric priority throws NumberFormatException, which the outer catch turns into
          // a null product rather than a default.
          tp.priority = (prioritynum == null) ? 99 : Integer.parseInt(prioritynum);
          tp.digitaldownload = CXml.parseXMLString(filecontents,"digitaldownload",0);
          String is = CXml.parseXMLString(filecontents,"shipping",0);
          tp.itemshipping = (is == null) ? 0f : Float.parseFloat(is);
          // The base shipping is read from a "base" attribute on the same shipping element whose
          // text gives the per-item shipping.
          String bs = CXml.getXMLFieldAttribute(filecontents,"shipping",0,"base");
          tp.baseshipping = (bs == null) ? 0f : Float.parseFloat(bs);
          tp.price = getPriceList(CXml.parseXMLNode(filecontents,"price",0));
          tp.notify = CXml.parseXMLString(filecontents,"notify",0);
          String ss = CXml.parseXMLString(filecontents,"superselfie",0);
          tp.superselfie = (ss != null && ss.equalsIgnoreCase("true"));
          // The landscape field is assigned only when this node exists, so a template can define
          // just one orientation.
          String landscapedata = CXml.parseXMLNode(filecontents,"landscape",0); /* get landscape database */
          if (landscapedata != null) {
              TEPAR landscape = new TEPAR();
              landscape.width = Integer.parseInt(CXml.parseXMLString(landscapedata,"width",0));
              landscape.height = Integer.parseInt(CXml.parseXMLString(landscapedata,"height",0));
              String minar = CXml.parseXMLString(landscapedata,"minaspectratio",0);
              String maxar = CXml.parseXMLString(landscapedata,"maxaspectratio",0);
              landscape.minaspectratio = (minar == null) ? 0.0 : Double.parseDouble(minar);
              landscape.maxaspectratio = (maxar == null) ? 100.0 : Double.parseDouble(maxar);
              int layerlevel=0;
              String layer = CXml.parseXMLNode(landscapedata,"layer",layerlevel); /* get layer database */
              // Layers are read by index until the lookup returns null or a string of one
              // character or less. The cap below stops after index 99, so at most 100 layers are
              // read.
              while (layer != null && layer.length() > 1) {
                  /* parse and create temp database */
                  TEPLayer teplayer = TEPLayerFromXML(layer,landscapedata,layerlevel);
                  /* add to TEPAR database */
                  landscape.layer.add(teplayer);
                  /* get next layer database */
                  layerlevel++;
                  if (layerlevel > 99) { break; }
                  layer = CXml.parseXMLNode(landscapedata,"layer",layerlevel);
              }
              /* add this landscape to the product database */
              tp.landscape = landscape;
          }
          String portraitdata = CXml.parseXMLNode(filecontents,"portrait",0); /* get portrait database */
          if (portraitdata != null) {
              TEPAR portrait = new TEPAR();
              portrait.width = Integer.parseInt(CXml.parseXMLString(portraitdata,"width",0));
              portrait.height = Integer.parseInt(CXml.parseXMLString(portraitdata,"height",0));
              String pminar = CXml.parseXMLString(portraitdata,"minaspectratio",0);
              String pmaxar = CXml.parseXMLString(portraitdata,"maxaspectratio",0);
              portrait.minaspectratio = (pminar == null) ? 0.0 : Double.parseDouble(pminar);
              portrait.maxaspectratio = (pmaxar == null) ? 100.0 : Double.parseDouble(pmaxar);
              int layerlevel=0;
              String layer = CXml.parseXMLNode(portraitdata,"layer",layerlevel); /* get layer database */
              while (layer != null && layer.length() > 1) {
                  /* parse and create temp database */
                  TEPLayer teplayer = TEPLayerFromXML(layer,portraitdata,layerlevel);
                  /* add to TEPAR database */
                  portrait.layer.add(teplayer);
                  /* get next layer database */
                  layerlevel++;
                  if (layerlevel > 99) { break; }
                  layer = CXml.parseXMLNode(portraitdata,"layer",layerlevel);
              }
              /* add this portrait to the product database */
              tp.portrait = portrait;
          }
          /* save product folder name: the parent folder of the template file */
          try {
              // The separator is quoted because on Windows it is a backslash, which is a regex
              // escape in split. For "...Products/Mug/teplate.xml" split[length-2] is "Mug", the
              // folder that saveCartImage later uses to find graphic assets.
              String[] split = filepath.split(Pattern.quote(File.separator));
              if (split.length > 1) { tp.productfolder = split[split.length-2]; }
          } catch (Exception e) { CLog.log(e.getMessage()); CLog.logStackTrace(e); }
      } else {
          CLog.log("No Name Found.  XML: "+filecontents);
      }
    } catch (Exception e) {
      CLog.log("Error reading XML file "+filepath);
      tp = null;
    }
    return tp;
  }
  /**
   * Builds a TEProduct from a TEPS package file. The name comes from a root attribute and the
   * plucode doubles as the product id. The layouts come from separate template files named by the
   * package's output/template/filepath node.
   */
  public static TEProduct getTEPProductData(String filepath) {
    String filecontents = CFile.getFileContents(filepath);
    String productname = CXml.getXMLRootAttribute(filecontents,"name");
    TEProduct tp = null;
    try {
      if (productname != null) {
          CLog.passiveLog("Found name: "+productname);
          tp = new TEProduct();
          tp.name = productname;
          tp.icon = CXml.parseXMLString(filecontents,"icon",0);
          tp.plucode = CXml.getXMLFieldAttribute(filecontents,"package",0,"plucode");
          tp.productid = tp.plucode;
          String prioritynum = CXml.parseXMLString(filecontents,"priority",0);
          tp.priority = (prioritynum == null) ? 99 : Integer.parseInt(prioritynum);
          tp.digitaldownload = CXml.parseXMLString(filecontents,"digitaldownload",0);
          String is = CXml.parseXMLString(filecontents,"shipping",0);
          tp.itemshipping = (is == null) ? 0f : Float.parseFloat(is);
          String bs = CXml.getXMLFieldAttribute(filecontents,"shipping",0,"base");
          tp.baseshipping = (bs == null) ? 0f : Float.parseFloat(bs);
          tp.price = getPriceList(CXml.parseXMLNode(filecontents,"price",0));
          tp.notify = CXml.parseXMLString(filecontents,"notify",0);
          String ss = CXml.parseXMLString(filecontents,"superselfie",0);
          tp.superselfie = (ss != null && ss.equalsIgnoreCase("true"));
          String printtemplateslocation = "Templates"+File.separator;
          String packagecontents = CXml.parseXMLNode(filecontents,"package",0); /* get package database */
          String outputcontents = CXml.parseXMLNode(packagecontents,"output",0); /* get output database */
          String templatecontents = CXml.parseXMLNode(outputcontents,"template",0); /* get template database */
          String templatefilename = CXml.parseXMLString(templatecontents,"filepath",0); /* get template file path */
          templatefilename = templatefilename.replace("/",File.separator);
          // Drops the last four characters, assumed to be a dot and a three-letter extension. For
          // example, "Frames/Wide_PORTRAIT.xml" becomes "Frames/Wide_PORTRAIT", with slashes
          // already converted to the platform separator.
          templatefilename = templatefilename.substring(0,templatefilename.length()-4); /* remove extension */
          /* Landscape */
          String landscapedata = null;
          String portraitdata = null;
          String portraitfilepath = null;
          String landscapefilepath = null;
          // Takes the last 9 characters, the length of "_portrait". Math.max keeps the start index
          // at 0 for names shorter than 9 characters.
          String tfn = templatefilename.substring(Math.max(0,templatefilename.length()-9),templatefilename.length());
          /* add support for LANDSCAPE vs PORTRAIT (filename_LANDSCAPE.xml)(filename_PORTRAIT.xml) */
          if (tfn.equalsIgnoreCase("_portrait")) {
            /* PORTRAIT FILE WAS SPECIFIED IN XML */
            portraitfilepath = CPrefs.getStringPref("tepsfolderpath")+File.separator+printtemplateslocation+templatefilename+".xml"; /* get output file */
            // The other orientation is derived by swapping the suffix in either all-upper or
            // all-lower case. A mixed-case suffix such as "_Portrait" matches the test above but
            // is left unchanged here, so both paths point at the same file.
            landscapefilepath = CPrefs.getStringPref("tepsfolderpath")+File.separator+printtemplateslocation+templatefilename.replace("_PORTRAIT","_LANDSCAPE").replace("_portrait","_landscape")+".xml"; /* get output file */
          } else if (templatefilename.toLowerCase().endsWith("_landscape")) {
            /* LANDSCAPE FILE WAS SPECIFIED IN XML */
            landscapefilepath = CPrefs.getStringPref("tepsfolderpath")+File.separator+printtemplateslocation+templatefilename+".xml"; /* get output file */
            portraitfilepath = CPrefs.getStringPref("tepsfolderpath")+File.separator+printtemplateslocation+templatefilename.replace("_LANDSCAPE","_PORTRAIT").replace("_landscape","_portrait")+".xml"; /* get output file */
          } else {
            /* NO FILENAME WAS SPECIFIED (DEFAULT TO _LANDSCAPE and _PORTRAIT) */
            landscapefilepath = CPrefs.getStringPref("tepsfolderpath")+File.separator+printtemplateslocation+templatefilename+"_LANDSCAPE.xml"; /* get output file */
            // With no orientation suffix, both files are expected beside each other as
            // name_LANDSCAPE.xml and name_PORTRAIT.xml under the Templates folder.
            portraitfilepath = CPrefs.getStringPref("tepsfolderpath")+File.separator+printtemplateslocation+templatefilename+"_PORTRAIT.xml"; /* get output file */
          }
          landscapedata = CFile.getFileContents(landscapefilepath);
          portraitdata = CFile.getFileContents(portraitfilepath);
          TEPAR landscape = new TEPAR();
          // A missing or unreadable template file only changes the layout size, not the product.
          // The else branch gives a layer-less 700x500 landscape, and portrait gets 500x700 below.
          if (landscapedata != null) {
              String layoutcontent = CXml.parseXMLNode(landscapedata,"layout",0);
              String layoutsize = CXml.getXMLFieldAttribute(landscapedata,"layout",0,"size");
              // The size attribute is a brace-wrapped pair. For example, "{1200, 800}" becomes
              // "1200, 800" and then width 1200 and height 800 after trimming.
              layoutsize = layoutsize.replace("{","").replace("}","");
              String layoutdims[] = layoutsize.split(",");
              landscape.width = Integer.parseInt(layoutdims[0].trim());
              landscape.height = Integer.parseInt(layoutdims[1].trim());
              // TEPS templates carry no aspect ratio limits, so the full 0.0 to 100.0 range is
              // always used here.
              landscape.minaspectratio = 0.0;
              landscape.maxaspectratio = 100.0;
              int layerlevel=0;
              String layer = CXml.parseXMLNode(layoutcontent,"layer",layerlevel); /* get layer database */
              while (layer != null && layer.length() > 1) {
                  /* parse and create temp database */
                  TEPLayer teplayer = TEPLayerFromTEPXML(layer,landscapedata,layerlevel);
                  /* add to TEPAR database */
                  landscape.layer.add(teplayer);
                  /* get next layer database */
                  layerlevel++;
                  if (layerlevel > 99) { break; }
                  layer = CXml.parseXMLNode(landscapedata,"layer",layerlevel);
              }
          } else {
            landscape.width = 700;
            landscape.height = 500;
            landscape.minaspectratio = 0.0;
            landscape.maxaspectratio = 100.0;
          }
          tp.landscape = landscape;
          TEPAR portrait = new TEPAR();
          if (portraitdata != null) {
              String layoutcontent = CXml.parseXMLNode(portraitdata,"layout",0);
              String layoutsize = CXml.getXMLFieldAttribute(portraitdata,"layout",0,"size");
              layoutsize = layoutsize.replace("{","").replace("}","");
              String layoutdims[] = layoutsize.split(",");
              portrait.width = Integer.parseInt(layoutdims[0].trim());
              portrait.height = Integer.parseInt(layoutdims[1].trim());
              portrait.minaspectratio = 0.0;
              portrait.maxaspectratio = 100.0;
              int layerlevel=0;
              String layer = CXml.parseXMLNode(portraitdata,"layer",layerlevel); /* get layer database */
              while (layer != null && layer.length() > 1) {
                  /* parse and create temp database */
                  TEPLayer teplayer = TEPLayerFromTEPXML(layer,portraitdata,layerlevel);
                  /* add to TEPAR database */
                  portrait.layer.add(teplayer);
                  /* get next layer database */
                  layerlevel++;
                  if (layerlevel > 99) { break; }
                  layer = CXml.parseXMLNode(portraitdata,"layer",layerlevel);
              }
          } else {
            portrait.width = 500;
            portrait.height = 700;
            portrait.minaspectratio = 0.0;
            portrait.maxaspectratio = 100.0;
          }
          tp.portrait = portrait;
          /* save product folder name: the parent folder of the package file */
          try {
              // Records the folder that holds the package file, as the productfolder that
              // saveCartImage uses to locate asset graphics.
              String[] split = filepath.split(Pattern.quote(File.separator));
              if (split.length > 1) { tp.productfolder = split[split.length-2]; }
          } catch (Exception e) { CLog.log(e.getMessage()); CLog.logStackTrace(e); }
      } else {
          CLog.log("No Name Found.  XML: "+filecontents);
      }
    } catch (Exception e) {
      CLog.log("Error reading XML file "+filepath);
      tp = null;
    }
    return tp;
  }
  /**
   * Returns the text before the first comma when there are at least two entries. For example,
   * "A1,B2" gives "A1" and "A1" gives "A1". Split drops trailing empty strings, so "A1," has one
   * entry and is returned whole.
   */
  public static String firstCode(String codes) {
    String[] codelist = codes.split(",");
    if (codelist.length > 1) {
      return codelist[0];
    }
    return codes;
  }
  /**
   * Writes the print's XML to the prints folder as printid.xml and returns the result of the save.
   * When imgcode is non-null, its value is written into the imgcode field of the generated XML
   * first.
   */
  public static boolean savePrintFile(TEPrint print, String remoteAddress, String imgcode) {
    String filename = print.printid+".xml";    
    String xmlcontent = CXml.generatePrintXML(print,remoteAddress);
    if (imgcode != null) {
        /* update the xmlcontent with the imgcode */
        xmlcontent = CXml.updateXMLFile(xmlcontent,"imgcode",0,imgcode);
    }
    String saveFolderPref = CPrefs.getStringPref("printsfolder");
    // "Not Set!" is the preference value treated as unset, and it falls back to the default prints
    // folder.
    String saveFolder = saveFolderPref.equalsIgnoreCase("Not Set!") ? Config.DEFAULT_PRINTS_FOLDER : saveFolderPref;
    return CXml.saveDataFile(saveFolder+File.separator+filename,xmlcontent);
  }
  public static boolean savePrintFile(TEPrint print, String remoteAddress) {
      return savePrintFile(print,remoteAddress,null);
  }
  /**
   * Each client's cart is a folder named by its remote address. getCartItems, deleteCartItems and
   * checkoutCartItems read this same path.
   */
  public static boolean saveCartFile(TEPrint print, String remoteAddress) {
    String filename = print.printid+".xml";    
    String xmlcontent = CXml.generatePrintXML(print,remoteAddress);
    String saveFolder = Config.DEFAULT_CART_FOLDER+File.separator+remoteAddress;
    return CXml.saveDataFile(saveFolder+File.separator+filename,xmlcontent);
  }
  /**
   * Renders a proof PNG for a cart print by drawing each non-text layer of the product layout onto
   * a transparent canvas. It returns false when the source image is outside the search folder,
   * cannot be read, or a graphic asset fails to load. The PNG is saved next to the cart XML under
   * the same print id, which is what checkout expects when it swaps ".xml" for ".png".
   */
  public static boolean saveCartImage(TEPrint print, String remoteAddress) {
    String searchfolder = CPrefs.getStringPref("searchfolder")+File.separator;
    String filepath = searchfolder+print.imagepath;
    String savenamepng = print.printid+".png";
    String savepath = Config.DEFAULT_CART_FOLDER+File.separator+remoteAddress+File.separator;
    File imgfile = new File(filepath);
    BufferedImage img;
    try {
      // print.imagepath is joined onto the search folder, so a path containing ".." could point
      // elsewhere. The canonical-path check rejects anything that resolves outside the search
      // folder before it is read.
      if (!isInsideFolder(new File(searchfolder), imgfile)) {
        CLog.log("Error: Image path is outside the search folder");
        return false;
      }
      // Images with a positive rotation value are read through CSource.rotateImage, so the width
      // and height compared below are those of the rotated image.
      int rotation = CSource.getRotation(filepath);
      if (rotation > 0) {
        img = CSource.rotateImage(imgfile,rotation);
      } else {
        img = ImageIO.read(imgfile);
      }
    } catch (IOException ex) {
      CLog.log("Error: Cannot find image file to create proof");
      CLog.logStackTrace(ex);
      return false;
    }
    // ImageIO.read returns null rather than throwing when no registered reader understands the
    // file format.
    if (img == null) {
      CLog.log("Error: Cannot read image file to create proof");
      return false;
    }
    int owidth = img.getWidth();
    int oheight = img.getHeight();
    float reduc;
      
    // Wider-than-tall images use the landscape layout. Square images fall to portrait.
    TEPAR tpar = (owidth>oheight) ? print.product.landscape : print.product.portrait;
    BufferedImage graphic;
    BufferedImage resized;
    int startx;
    int starty;
    int gwidth;
    int gheight;
    /* create the proof image */
    BufferedImage base = new BufferedImage(tpar.width, tpar.height, BufferedImage.TYPE_INT_ARGB);
    // Layers are drawn in list order, so later layers paint over earlier ones. The zindex field is
    // not consulted here.
    for (int j=0;j<tpar.layer.size();j++) {
        TEPLayer teplayer = tpar.layer.get(j);
        if (!teplayer.type.equalsIgnoreCase("textbox")) {
            if (teplayer.type.equalsIgnoreCase("graphic")) {
                try {
                    String graphicfilepath = Config.DEFAULT_PRODUCTS_FOLDER+print.product.productfolder+File.separator+"assets"+File.separator+teplayer.filename;
                    CLog.log("Using graphic file: "+graphicfilepath);
                    File graphicfile = new File(graphicfilepath);
                    graphic = ImageIO.read(graphicfile);
                } catch (IOException ex) {
                    CLog.logStackTrace(ex);
                    return false;
                }
                gwidth = graphic.getWidth();
                gheight = graphic.getHeight();
                // The image is scaled by the factor from resizeToFill, then cropped to the layer
                // box around its centre. For example, a layer of 400x300 with the image scaled to
                // 533x300 gives startx (533-400)/2 = 66 and starty 0.
                reduc = CImage.resizeToFill(teplayer.width, teplayer.height, gwidth, gheight);
                resized = CImage.resize(graphic, reduc);
                startx = (resized.getWidth()-teplayer.width)/2;
                starty = (resized.getHeight()-teplayer.height)/2;
                resized = CImage.cropImage(resized, startx, starty, teplayer.width, teplayer.height);
                base = CImage.addImage(base, resized, teplayer.startx, teplayer.starty, teplayer.width, teplayer.height);
            } else if (teplayer.type.equalsIgnoreCase("image")) {
                reduc = CImage.resizeToFill(teplayer.width, teplayer.height, owidth, oheight);
                resized = CImage.resize(img, reduc);
                startx = (resized.getWidth()-teplayer.width)/2;
                starty = (resized.getHeight()-teplayer.height)/2;
                resized = CImage.cropImage(resized, startx, starty, teplayer.width, teplayer.height);
                base = CImage.addImage(base, resized, teplayer.startx, teplayer.starty, teplayer.width, teplayer.height);
            }
        }
    }
    // The return value of saveImgFile is not checked, so a failed save still returns true.
    CSource.saveImgFile(base, savepath+savenamepng, "PNG");
    return true;
  }
  /**
   * Finds a product by id in whichever source the usetepspackages preference selects, or returns
   * null. In TEPS mode every package is parsed and the last case-insensitive id match wins.
   */
  public static TEProduct searchProductData(String productid) {
    TEProduct tp = null;
    if (CPrefs.getBooleanPref("usetepspackages")) {
        DefaultListModel<TEProduct> productList = getTEPSPackages();
        for (int i=0;i<productList.size();i++) {
            if (productList.getElementAt(i).productid.equalsIgnoreCase(productid)) {
                tp = productList.getElementAt(i);
            }
        }
    } else {
        DefaultListModel productPaths = CFile.loadProducts(Config.DEFAULT_PRODUCTS_FOLDER);
        for (int i=0;i<productPaths.size();i++) {
            // Folder mode matches on the product folder name at the end of the path, so the id
            // here is the folder name and only the matching template is parsed.
            if (productPaths.get(i).toString().endsWith(File.separator+productid)) { tp = getProductData(productPaths.get(i).toString()+File.separator+"teplate.xml"); }
        }
    }
    return tp;
  }
  /**
   * Loads cart packages from the default packages folder, sorted by ascending priority. It returns
   * null when the folder holds no package files, and checkout uses that null to skip package
   * pricing. A package without a numeric priority or packageprice throws out of this method, since
   * nothing here catches it.
   */
  public static DefaultListModel getTEPackages() {
    DefaultListModel packagepaths = CFile.loadTEPSPackages(Config.DEFAULT_PACKAGES_FOLDER);
    DefaultListModel<TEPackage> packages = new DefaultListModel();
    TEPackage tp;
    int j = 0;
    int k = 0;
    DefaultListModel<TEPackageRule> packagerules;
    DefaultListModel<TEPrice> packageprices;
    if (packagepaths.size() > 0) {
      int i;
      for (i=0;i<packagepaths.size();i++) {
        String rawxml = CFile.getFileContents(packagepaths.get(i).toString()).trim();
        tp = new TEPackage();
        tp.code = CXml.parseXMLString(rawxml,"packagecode",0);
        tp.priority = Integer.parseInt(CXml.parseXMLString(rawxml,"priority",0));
        tp.price = Double.parseDouble(CXml.parseXMLString(rawxml,"packageprice",0));
        tp.title = CXml.parseXMLString(rawxml,"packagetitle",0);
        String rules = CXml.parseXMLNode(rawxml,"rules",0);
        j=0;
        packagerules = new DefaultListModel();
        // Each rule lists plucodes and a totalqty. A missing totalqty means 1, and values below 1
        // are raised to 1. Parsing stops at the first empty rule, the first rule without plucodes,
        // or after 50 rules.
        while (true) {
          String items = CXml.parseXMLNode(rules,"rule",j);
          if (items == null || items.length() < 1) { break; }
          String qtystring = CXml.getXMLFieldAttribute(rules,"rule",j,"totalqty");
          int qty;
          if (qtystring == null) { qty = 1; } else { qty = Integer.parseInt(qtystring); }
          TEPackageRule tpr = new TEPackageRule();
          tpr.quantity = (qty < 1) ? 1 : qty; // at least one item per rule
          k=0;
          DefaultListModel plucodes = new DefaultListModel();
          while (true) {
            String plucode = CXml.parseXMLString(items,"plucode",k);
            if (plucode == null) { break; }
            plucodes.addElement(plucode);
            k++;
            if (k >= 50) { break; }
          }
          // A rule with no plucodes ends rule parsing for the whole package and is not added, so
          // later rules are ignored as well.
          if (plucodes.size() < 1) { break; }
          tpr.plucodes = plucodes;
          packagerules.addElement(tpr);
          j++;
          if (j >= 50) { break; }
        }
        tp.rules = packagerules;
        String pricing = CXml.parseXMLNode(rawxml,"pricing",0);
        j=0;
        packageprices = new DefaultListModel();
        // Pricing items give the per-plucode price charged for units a package does not cover. At
        // most 50 are read.
        while (true) {
          String priceitem = CXml.parseXMLString(pricing,"item",j);
          if (priceitem == null) { break; }
          TEPrice tprice = new TEPrice();
          tprice.price = Double.parseDouble(priceitem);
          tprice.plucode = CXml.getXMLFieldAttribute(pricing,"item",j,"plucode");
          packageprices.addElement(tprice);
          j++;
          if (j >= 50) { break; }
        }
        tp.prices = packageprices;
        packages.addElement(tp);
      }
      /* sort the list first */
      List<TEPackage> list = new ArrayList<TEPackage>();
      for( i = 0; i < packages.size(); i++ )
          list.add( packages.get( i ) );
      Collections.sort( list, new Comparator<TEPackage>() {
          public int compare( TEPackage tp1, TEPackage tp2) {
              return tp1.priority-tp2.priority;
          }
      } );
      packages.removeAllElements();
      for (TEPackage s : list) { packages.addElement(s); }        
      /* end sort */
    } else {
      return null;
    }
    return packages;
  }
  /**
   * Packages are tried in the order given, which is ascending priority from getTEPackages. Only
   * the first package whose every rule is met is applied. If none applies, the cart is returned
   * unchanged.
   */
  public static DefaultListModel applyPackages(DefaultListModel cartItems, DefaultListModel<TEPackage> packages) {
      /* first, see if a package was detected, and apply *only* the winner */
      DefaultListModel<TEPCartItem> newCart = new DefaultListModel();
      for (int i=0;i<packages.size();i++) {
          TEPackage tpack = packages.get(i);
          int numrules = tpack.rules.size();
          int rulesmet = 0;
          for (int j=0;j<numrules;j++) {
            TEPackageRule rule = tpack.rules.get(j);
            /* check which plucodes were met */
            int qtymet = plucodeInCart(rule.plucodes,cartItems);
            // A rule is met when the combined quantity of its plucodes reaches its quantity. For
            // example, with a rule of {4x6, 5x7} and quantity 3, a cart of two 4x6 and one 5x7
            // gives 3 and meets it.
            if (qtymet >= rule.quantity) { rulesmet++; }
          }
          // A package with no rules has numrules 0, so it passes this test and is applied whenever
          // it is reached.
          if (rulesmet >= numrules) {
              /* apply pricing and exit */
              newCart = applyPackagePricing(tpack,cartItems);
              break;
          }
      }
      // applyPackagePricing always adds the package line first, so an empty newCart means no
      // package matched.
      if (newCart.isEmpty()) { newCart = cartItems; }
      return newCart;
  }
  /**
   * Sums quantities of cart lines whose plucode matches any listed code, ignoring case. A code
   * listed twice counts each matching line twice.
   */
  public static int plucodeInCart(DefaultListModel<String> plucodes, DefaultListModel<TEPCartItem> cartItems) {
      int qty = 0;
      for (int i=0;i<cartItems.size();i++) {
          TEPCartItem item = cartItems.get(i);
          for (int j=0;j<plucodes.size();j++) {
              String plucode = plucodes.get(j);
              if (item.plucode.equalsIgnoreCase(plucode)) { qty+=item.quantity; }
          }
      }
      return qty;
  }
  public static boolean plucodeInRule(String plucode, TEPackageRule rule) {
      for (int i=0;i<rule.plucodes.size();i++) {
          String ruleplu = rule.plucodes.get(i);
          if (ruleplu.equalsIgnoreCase(plucode)) { return true; }
      }
      return false;
  }
  /**
   * Rebuilds the cart under a package. The first line is one unit of the package at the package
   * price. Cart units covered by the rules become zero-priced lines, and any remaining units are
   * charged at the package's per-plucode price when one is listed. Rule quantities are decremented
   * in place as units are used, so the package passed in is consumed. checkoutCartItems loads
   * packages again for every call.
   */
  public static DefaultListModel applyPackagePricing(TEPackage tpack, DefaultListModel cartItems) {
      DefaultListModel<TEPCartItem> newcart = new DefaultListModel();
      TEPCartItem item;
      TEPCartItem tpi;
      HashMap<String, Double> pricetable = getPricingMap(tpack.prices); /* returns price by plucode */
      int i;
      int j;
      DefaultListModel<TEPackageRule> trules = tpack.rules;
      TEPCartItem packageitem = new TEPCartItem();
      packageitem.printid = (tpack.title != null) ? tpack.title : "Package";
      packageitem.plucode = "PACKAGE";
      packageitem.imagepath = "package";
      packageitem.quantity = 1;
      packageitem.unitprice = tpack.price;
      newcart.addElement(packageitem);
      for (j=0;j<cartItems.size();j++) {  
          // The cart's own items are modified here, not only copies: chargeqty, quantity and
          // unitprice change on the originals.
          item = (TEPCartItem)cartItems.get(j);
          item.chargeqty = item.quantity;
          for (i=0;i<trules.size();i++) {
            if (plucodeInRule(item.plucode,trules.get(i))) {
              if (trules.get(i).quantity != 0) {
                // When a line holds more units than the rule still covers, the covered units are
                // split into a free line and the rest stays on the item. For example, with rule
                // quantity 3 and item quantity 5, a free line of 3 is added, the item drops to 2,
                // the rule drops to 0, and other rules are still checked for the remaining 2.
                if (item.chargeqty > trules.get(i).quantity) {
                  TEPCartItem packageItem = new TEPCartItem(item);
                  packageItem.unitprice = 0.0;
                  // addShipping sums shipping over every cart line, so this line adds nothing to
                  // the shipping total.
                  packageItem.shipping = 0.0; /* the rest of the line keeps its shipping */
                  packageItem.quantity = trules.get(i).quantity;
                  item.chargeqty = item.chargeqty - trules.get(i).quantity;
                  item.quantity = item.chargeqty;
                  packageItem.chargeqty = item.quantity;
                  trules.get(i).quantity = 0;
                  newcart.addElement(packageItem);
                }
                else if (item.chargeqty <= trules.get(i).quantity) {
                  item.unitprice = 0.0;
                  trules.get(i).quantity = trules.get(i).quantity - item.chargeqty;
                  item.chargeqty = 0;
                  newcart.addElement(item);
                  break;
                }
              }
            }
          }
          // Units left uncovered are added once as a separate line. Without a package price for
          // the plucode, the line keeps its original unit price.
          if (item.chargeqty > 0) {
              tpi = new TEPCartItem(item);
              Double unitprice = pricetable.get(tpi.plucode);
                      if (unitprice != null) {
                        tpi.unitprice = unitprice;
                      }
              newcart.addElement(tpi);
          }
      }
      return newcart;
  }
  /**
   * Maps plucode to price. If a plucode appears twice, the later entry overwrites the earlier one.
   */
  public static HashMap<String, Double> getPricingMap(DefaultListModel pricing) {
      HashMap<String, Double> map = new HashMap<String, Double>();
      for (int i=0;i<pricing.size();i++) {
          TEPrice price = (TEPrice)pricing.get(i);
          map.put(price.plucode, price.price);
      }
      return map;
  }
  /**
   * Reads each .xml file in the client's cart folder into a TEPCartItem. Non-XML files such as the
   * proof PNGs are skipped. A file missing quantity, price or shipping makes the parse throw, and
   * nothing here catches it.
   */
  public static DefaultListModel getTEPCartItems(String remoteAddress) {
    DefaultListModel dlm = getCartItems(remoteAddress);
    DefaultListModel cartItems = new DefaultListModel();
    TEPCartItem tci;
    for (int i=0;i<dlm.size();i++) {
      if (dlm.get(i).toString().trim().endsWith(".xml")) {
        String rawxml = CFile.getFileContents(dlm.get(i).toString()).trim();
        tci = new TEPCartItem();
        tci.printid = CXml.parseXMLString(rawxml,"printid",0);
        tci.plucode = CXml.parseXMLString(rawxml,"plucode",0);
        tci.imagepath = CXml.parseXMLString(rawxml,"imagepath",0);
        tci.quantity = Integer.parseInt(CXml.parseXMLString(rawxml,"quantity",0));
        tci.unitprice = Double.parseDouble(CXml.parseXMLString(rawxml,"price",0));
        tci.shipping = Double.parseDouble(CXml.parseXMLString(rawxml,"shipping",0));
        tci.product = true;
        cartItems.addElement(tci);
      }
    }
    return cartItems;
  }
  public static DefaultListModel getCartItems(String remoteAddress) {
    String cartFolder = Config.DEFAULT_CART_FOLDER+File.separator+remoteAddress;
    return CFile.getFolderContents(cartFolder);
  }
  public static void deleteCartItems(String remoteAddress) {
    String cartFolder = Config.DEFAULT_CART_FOLDER+File.separator+remoteAddress;
    CFile.deleteFolderContents(cartFolder);
  }
  /**
   * Only the print's .xml path is passed for deletion.
   */
  public static void deleteCartItem(String remoteAddress, String printid) {
    String cartItem = Config.DEFAULT_CART_FOLDER+File.separator+remoteAddress+File.separator+printid+".xml";
    CFile.deleteFile(cartItem);
  }
  /**
   * Checkout works in a fixed order: price the cart (packages, then tax on the resulting lines,
   * then a shipping line), write the receipt, then move each cart file onward. Pricing reads the
   * cart files before any are moved, so the file loop below must stay last.
   */
  public static void checkoutCartItems(String remoteAddress, String name, TEPShipping ship) {
    /* check folder prefs and move the content to checked out XML and Image files */
    /* first, get the prints folder pref */
    String destFolder = CPrefs.getStringPref("printsfolder");
    /* next, get the cart items */
    DefaultListModel cartItems = getCartItems(remoteAddress);
    /*
    * apply the first package whose rules are all met by the cart items,
    * otherwise keep the items individually charged.
    */
    DefaultListModel tepCartItems = getTEPCartItems(remoteAddress);
    // A null result means no package files exist, and the items keep their own prices.
    DefaultListModel tepPackages = getTEPackages();
    DefaultListModel newCart = null;
    if (tepPackages == null) { newCart = tepCartItems; }
    else {
        newCart = applyPackages(tepCartItems,tepPackages);
    }
    /* get the sales tax */
    Double salesTax = Double.valueOf(CPrefs.getStringPref("salestax"));
    // Tax is added only for a positive rate and a non-empty cart. addShipping always appends a
    // shipping line, even when the sum is 0.
    if (salesTax > 0 && newCart.size() > 0) {
        newCart = addTax(newCart,salesTax);
    }
    newCart = addShipping(newCart);
    /* next, generate receipt and save into prints folder */
    String receipt = CXml.generateTEPCartXML(newCart,name);
    // The millisecond timestamp plus a 4-character code from CNetwork.generateCode makes receipt
    // names from the same millisecond unlikely to collide.
    String filename = "Receipt-"+System.currentTimeMillis()+CNetwork.generateCode(4)+".xml";
    if (destFolder.equalsIgnoreCase("Not Set!")) { destFolder = Config.DEFAULT_PRINTS_FOLDER; }
    // The receipt is generated either way, but it is written to disk only when the printreceipt
    // preference is on.
    if (CPrefs.getBooleanPref("printreceipt")) {
        CXml.saveDataFile(destFolder+File.separator+filename,receipt);
    }
    /* next, read each cart item file and move it on for upload or printing */
    TEPCartItem tci;
    // This loop works from the raw cart files, not the package-priced cart, so routing depends
    // only on each file's own shipping value.
    for (int i=0;i<cartItems.size();i++) {
      if (cartItems.get(i).toString().trim().endsWith(".xml")) {
        String rawxml = CFile.getFileContents(cartItems.get(i).toString()).trim();
        tci = new TEPCartItem();
        tci.shipping = Double.parseDouble(CXml.parseXMLString(rawxml,"shipping",0));
        tci.imagepath = CXml.parseXMLString(rawxml,"imagepath",0);
        tci.plucode = CXml.parseXMLString(rawxml,"plucode",0);
        tci.quantity = Integer.parseInt(CXml.parseXMLString(rawxml,"quantity",0));
        tci.unitprice = Double.parseDouble(CXml.parseXMLString(rawxml,"price",0));
        // Items with positive shipping go to the product uploads folder as a .shp shipping file
        // plus the moved .xml and .png. The uploads folder path is joined directly to the file
        // names, with no separator between them.
        if (tci.shipping > 0) {
            /* if the product uses shipping, write the shipping file and move the product and image to the uploads folder */
            /* log the order */
            CLog.logOrder(tci);
            String productFilePath = cartItems.get(i).toString(); /* already in Cart folder */
            String imageFilePath = cartItems.get(i).toString().replace(".xml",".png"); /* already in Cart folder */
            String newShippingName = CSource.getFilename(productFilePath).replace(".xml",".shp"); /* swap extension to .shp */
            String newProductName = CSource.getFilename(productFilePath);
            String newImageName = CSource.getFilename(imageFilePath);
            /* write the shipping file */
            CFile.writeToFile(CXml.generateTEPShipXML(ship),Config.DEFAULT_PRODUCTUPLOADS_FOLDER+newShippingName);
            /* move (not copy) the product */
            CFile.moveFile(productFilePath,Config.DEFAULT_PRODUCTUPLOADS_FOLDER+newProductName);
            /* move (not copy) the image */
            CFile.moveFile(imageFilePath,Config.DEFAULT_PRODUCTUPLOADS_FOLDER+newImageName);
        } else {
            /* product does not use shipping: move the product to the prints folder */
            String productFilePath = cartItems.get(i).toString(); /* already in Cart folder */
            // For items without shipping, only the XML moves on to the prints folder and the proof
            // PNG is deleted.
            String imageFilePath = cartItems.get(i).toString().replace(".xml",".png"); /* already in Cart folder */
            String newProductName = CSource.getFilename(productFilePath);
            CFile.moveFile(productFilePath,destFolder+File.separator+newProductName);
            /* delete the original image */
            CFile.deleteFile(imageFilePath);
        }
        // Super selfie items are released after their files move, and the network response is only
        // logged, so a failed release does not stop checkout.
        String ss = CXml.parseXMLString(rawxml,"superselfie",0);
        String code = CXml.parseXMLString(rawxml,"code",0);
        if (ss != null && ss.equalsIgnoreCase("true")) {
            /* release the purchased super selfie */
            String response = CNetwork.releaseSuperSelfie(code);
            CLog.log("Selfie Release: "+response);
        }
      }
    }
  }
  /**
   * Returns the first existing .xml file in the uploads folder, or null if there is none. The
   * extension test ignores case, so ".XML" files count too.
   */
  public static String getProductUpload() {
    DefaultListModel filelist = CFile.getFolderContents(Config.DEFAULT_PRODUCTUPLOADS_FOLDER);
    for (int i=0;i<filelist.size();i++) {
          String filepath = (String)filelist.get(i);
          if (CFile.fileExists(filepath)) {
              if (CSource.getExtension(filepath).equalsIgnoreCase("xml")) {
                  return filepath;
              }
          }
    }
    return null;
  }
  /**
   * Builds one layer from a product template. The type and zindex attributes are read by index
   * from the whole orientation node, while the position, size and optional fields come from the
   * layer's own content. A missing zindex, startx, starty, width or height makes parseInt throw,
   * and getProductData returns null.
   */
  private static TEPLayer TEPLayerFromXML(String layer, String layerdata, int layerlevel) {
      TEPLayer teplayer = new TEPLayer();
      teplayer.type = CXml.getXMLFieldAttribute(layerdata,"layer",layerlevel,"type");
      teplayer.zindex = Integer.parseInt(CXml.getXMLFieldAttribute(layerdata,"layer",layerlevel,"zindex"));
      teplayer.startx = Integer.parseInt(CXml.parseXMLString(layer,"startx",0));
      teplayer.starty = Integer.parseInt(CXml.parseXMLString(layer,"starty",0));
      teplayer.width = Integer.parseInt(CXml.parseXMLString(layer,"width",0));
      teplayer.height = Integer.parseInt(CXml.parseXMLString(layer,"height",0));
      teplayer.filename = CXml.parseXMLString(layer,"filename",0); /* only for images and graphics blocks */
      teplayer.prompt = CXml.parseXMLString(layer,"prompt",0); /* only for textbox block */
      return teplayer;
  }
    /**
     * Builds one layer from a TEPS template. Position and size come from a frame attribute such as
     * "{10, 20, 400, 300}", giving startx 10, starty 20, width 400 and height 300. The image path
     * is taken from the layer's filepath field.
     */
    private static TEPLayer TEPLayerFromTEPXML(String layer, String layerdata, int layerlevel) {
        TEPLayer teplayer = new TEPLayer();
        teplayer.type = CXml.getXMLFieldAttribute(layerdata,"layer",layerlevel,"type");
        teplayer.zindex = Integer.parseInt(CXml.getXMLFieldAttribute(layerdata,"layer",layerlevel,"zindex"));
        String layerframe = CXml.getXMLFieldAttribute(layerdata,"layer",layerlevel,"frame").replace("{","").replace("}","");
        String framedims[] = layerframe.split(",");
        teplayer.startx = Integer.parseInt(framedims[0].trim());
        teplayer.starty = Integer.parseInt(framedims[1].trim());
        teplayer.width = Integer.parseInt(framedims[2].trim());
        teplayer.height = Integer.parseInt(framedims[3].trim());
        teplayer.filename = CXml.parseXMLString(layer,"filepath",0); /* only for images and graphics blocks */
        return teplayer;
    }
/**
 * Parses quantity price breaks into a list, one entry per quantity element, read by index up to
 * 100. A missing or empty price node yields a single entry with start 0 and price 0.0, so callers
 * always get at least one break.
 */
private static List<TEPrice> getPriceList(String xmlData) {
    CLog.passiveLog("XML PRICE: "+xmlData);
    List<TEPrice> priceList = new ArrayList<TEPrice>();
    TEPrice tprice;
    int layerlevel=0;
    String pricepart = CXml.parseXMLNode(xmlData,"quantity",layerlevel); /* get layer database */
    /*
    * PARSE THIS: <price><quantity start='1'>4</quantity><quantity start='4'>3</quantity><quantity start='8'>2</quantity></price>
    */
    while (pricepart != null && pricepart.length() >= 1) {
          /* parse into temp database */
          tprice = new TEPrice();
          // The start attribute and text are read from the whole price node by index, so the loop
          // relies on quantity elements appearing in document order.
          tprice.start = Integer.parseInt(CXml.getXMLFieldAttribute(xmlData,"quantity",layerlevel,"start"));
          tprice.price = Double.parseDouble(CXml.parseXMLString(xmlData,"quantity",layerlevel));
          /* add to PriceList database */
          priceList.add(tprice);
          /* get next layer database */
          layerlevel++;
          if (layerlevel > 99) { break; }
          pricepart = CXml.parseXMLNode(xmlData,"quantity",layerlevel);
    }
    if (priceList.size() < 1) {
        TEPrice tpdprice = new TEPrice();
        tpdprice.start = 0;
        tpdprice.price = 0.0;
        priceList.add(tpdprice);
    }
    return priceList;
}
    
    /**
     * Appends a SALESTAX line to the given model itself and returns that same model. The rate is a
     * percentage, and rounding up happens in cents. For example, 7.5 on a subtotal of 19.99 gives
     * ceil(149.925) = 150, and 150/100 = 1.50.
     */
    public static DefaultListModel<TEPCartItem> addTax(DefaultListModel<TEPCartItem> cartItems, Double salesTax) {
        Double subtotal = 0.0;
        for (int i=0;i<cartItems.size();i++) {
            TEPCartItem item = cartItems.get(i);
            // The subtotal uses quantity times unit price on every line, including the package
            // line and the zero-priced free lines.
            subtotal += item.unitprice*item.quantity;
        }
        Double tax = Math.ceil(salesTax*subtotal)/100; /* salestax is a percentage, divide by 100 to get the decimal fraction value */
        TEPCartItem taxItem = new TEPCartItem();
        taxItem.chargeqty = 1;
        taxItem.imagepath = "salestax";
        taxItem.plucode = "SALESTAX";
        taxItem.printid = "salestax";
        taxItem.quantity = 1;
        taxItem.unitprice = tax;
        cartItems.addElement(taxItem);
        return cartItems;
    }
    /**
     * Appends one SHIPPING line that holds the sum of every line's shipping value. Lines with a
     * null shipping, such as the package and tax lines, are skipped.
     */
    public static DefaultListModel<TEPCartItem> addShipping(DefaultListModel<TEPCartItem> cartItems) {
        Double shipping = 0.0;
        for (int i=0;i<cartItems.size();i++) {
            TEPCartItem item = cartItems.get(i);
            if (item.shipping != null) {
                shipping += item.shipping;
            }
        }
        TEPCartItem shippingItem = new TEPCartItem();
        shippingItem.chargeqty = 1;
        shippingItem.imagepath = "shipping";
        shippingItem.plucode = "SHIPPING";
        shippingItem.printid = "shipping";
        shippingItem.quantity = 1;
        shippingItem.unitprice = shipping;
        cartItems.addElement(shippingItem);
        return cartItems;
    }
    
    public static DefaultListModel<TEPKioskPackage> getKioskPackages() {
        return getKioskPackages(Config.KIOSK_PACKAGES_FOLDER);
    }
    public static DefaultListModel<TEPKioskPackage> getKioskAlaCart() {
        return getKioskPackages(Config.KIOSK_ALACART_FOLDER);
    }
    /**
     * Reads every .xml file in the folder as a kiosk package, sorted by ascending priority.
     * Priority defaults to 1 when missing. Each file has its own try, so one bad file is logged
     * and skipped while the rest still load. The outer catch covers the sort and listing steps and
     * returns whatever has been collected.
     */
    public static DefaultListModel<TEPKioskPackage> getKioskPackages(String folder) {
        /* packages are XML files containing packagecode, packageprice, title, priority, icon
           and an items node with <item plucode="" minar="" maxar="">name</item> entries.
           Returns the packages sorted by priority. */
        DefaultListModel<TEPKioskPackage> packages = new DefaultListModel();
        DefaultListModel packagesFiles = CFile.getFolderContents(folder);
        int i;
        try {
            for (i=0;i<packagesFiles.size();i++) {
                if (packagesFiles.get(i).toString().trim().endsWith(".xml")) { try {
                    String rawxml = CFile.getFileContents(packagesFiles.get(i).toString()).trim();
                    TEPKioskPackage tkp = new TEPKioskPackage();
                    tkp.code = CXml.parseXMLString(rawxml,"packagecode",0);
                    tkp.price = Double.parseDouble(CXml.parseXMLString(rawxml,"packageprice",0));
                    tkp.title = CXml.parseXMLString(rawxml,"title",0);
                    String prioritynum = CXml.parseXMLString(rawxml,"priority",0);
                    tkp.priority = (prioritynum == null) ? 1 : Integer.parseInt(prioritynum);
                    tkp.icon = CXml.parseXMLString(rawxml,"icon",0);
                    String items = CXml.parseXMLNode(rawxml,"items",0);
                    int j = 0;
                    tkp.items = new DefaultListModel();
                    while (true) {
                        String item = CXml.parseXMLNode(items,"item",j);
                        // Items are read by index until one is empty or missing, capped at 50.
                        // plucode, minar and maxar come from the item's attributes, and the
                        // element text is the display name.
                        if (item != null && item.length() >= 1) {
                            TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
                            tkpi.code = CXml.getXMLFieldAttribute(items,"item",j,"plucode");
                            tkpi.minar = CXml.getXMLFieldAttribute(items,"item",j,"minar");
                            tkpi.maxar = CXml.getXMLFieldAttribute(items,"item",j,"maxar");
                            tkpi.name = CXml.parseXMLString(items,"item",j);
                            tkp.items.addElement(tkpi);
                        } else { break; }
                        j++;
                        if (j >= 50) { break; } /* safety cap on items */
                    }
                    packages.addElement(tkp);
                } catch (Exception e) { CLog.log("Error reading kiosk package "+packagesFiles.get(i)+": "+e); } }
            }
            /* Priority Sort */
            List<TEPKioskPackage> list = new ArrayList<TEPKioskPackage>();
            for( i = 0; i < packages.size(); i++ ) { list.add( packages.get( i ) ); }
            Collections.sort( list, new Comparator<TEPKioskPackage>() {
                public int compare( TEPKioskPackage tkp1, TEPKioskPackage tkp2) {
                    return tkp1.priority-tkp2.priority;
                }
            } );
            packages.removeAllElements();
            for (TEPKioskPackage s : list) { packages.addElement(s); }
        } catch (Exception e) { CLog.log(e.toString()); CLog.logStackTrace(e); }
        return packages;
    }
    /**
     * Builds receipt HTML from the rcptheader.html template plus one row per cart line and a TOTAL
     * row. Shipping and sales tax lines under one cent are hidden. When they are shown, they count
     * toward both the total and the item count. The plucode and imagepath values go into the HTML
     * without escaping; only the customer name is escaped.
     */
    public static String generateReceipt(DefaultListModel cartitems, String code, String name) {
        String response = "";
        /* use HTML template */
        String headerTemplate = CSource.getSiteSource("rcptheader.html");
        response+=headerTemplate;
        double total = 0;
        int totalqty = 0;
        response+="<div class='rcptTitle'>Receipt</div>";
        if (name != null) {
            response+="<div class='rcptTitle'>"+escapeHtml(name)+"</div>";
        }
        response+="<div class='rcptRow rcptBorderBottom'>&nbsp;</div>";
        if (cartitems.size() > 0) {
            for (int i=0;i<cartitems.size();i++) {
                TEPCartItem tci = (TEPCartItem)cartitems.get(i);
                if (tci.plucode.equalsIgnoreCase("SHIPPING")&&tci.unitprice < 0.01) {
                    /* do nothing */
                } else if (tci.plucode.equalsIgnoreCase("SALESTAX")&&tci.unitprice < 0.01) {
                    /* do nothing */
                } else {
                    response+="<div class='rcptRow'>";
                    response+="<div class='rcptDescription'>";
                    response+=tci.plucode;
                    response+="</div>";
                    response+="<div class='rcptPrice'>";
                    double price = tci.quantity*tci.unitprice;
                    response+=formatCurrency(price);
                    response+="</div>";
                    response+="<div class='rcptItem'>";
                    // The per-unit detail is shown only for quantities above 1, and it uses the
                    // raw double value rather than formatCurrency.
                    if (tci.quantity > 1) {
                        response+="Qty "+tci.quantity+" @ $"+tci.unitprice+"<br>";
                    }
                    response+=tci.imagepath;
                    response+="</div>";
                    response+="</div>";
                    total+=price;
                    totalqty+=tci.quantity;
                }
            }
            response+="<div class='rcptRow rcptBorderTop'>";
            response+="<div class='rcptDescription'>";
            response+="TOTAL";
            response+="</div>";
            response+="<div class='rcptPrice'>";
            response+=formatCurrency(total);
            response+="</div>";
            response+="<div class='rcptItem'>";
            response+="Items Ordered: "+totalqty;
            response+="</div>";
            response+="</div>";
        }
        response+="</div>";
        return response;
    }
    /**
     * Canonical paths resolve "." and ".." segments and symbolic links before comparing. The
     * trailing separator stops a sibling such as "/photos2" from passing as inside "/photos".
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) { basePath += File.separator; }
        return file.getCanonicalPath().startsWith(basePath);
    }
    private static String escapeHtml(String text) {
        // The ampersand is replaced first so the entities produced by the later replacements are
        // not escaped a second time.
        return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
    }
    private static String formatCurrency(Double num) {
        // Uses the JVM's default locale, so the currency symbol and decimal separator follow the
        // machine's settings.
        NumberFormat nf = NumberFormat.getCurrencyInstance(); 
        return nf.format(num);        
    }
}
