/*
 * Turns the registration packages folder into a list of package groups. Groups come out in sorted
 * folder order, and each one is named after its folder. A file becomes a package only when it has
 * a packagecode element. When the folder is missing or cannot be listed, an empty list is
 * returned.
 */
package Common;

import Bamboo.Config;

import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultListModel;

public class CRegPackage {
    /* one group per sub-folder of the registration packages folder, one package per .xml file in it */
    public static DefaultListModel<TEPRegGroupProduct> getRegGroupProductContents() {
        DefaultListModel<TEPRegGroupProduct> groups = new DefaultListModel<>();
        File[] folders = new File(Config.REG_PACKAGES_FOLDER).listFiles(File::isDirectory);
        if (folders == null) {
            return groups;
        }
        // listFiles gives no guaranteed order, so sorting keeps the group order stable from one
        // run to the next.
        Arrays.sort(folders);
        for (File folder : folders) {
            TEPRegGroupProduct group = new TEPRegGroupProduct();
            group.groupname = folder.getName();
            DefaultListModel files = CFile.getFolderContents(folder.getPath());
            for (int i = 0; i < files.size(); i++) {
                String path = files.get(i).toString();
                // A file that does not end in .xml gets null here, the parser then returns null
                // for its code, and the loop skips it.
                String xml = path.endsWith(".xml") ? CFile.getFileContents(path) : null;
                String code = CXml.parseXMLString(xml, "packagecode", 0);
                if (code == null) {
                    continue;
                }
                TEPRegPackage trp = new TEPRegPackage();
                trp.code = code;
                trp.title = CXml.parseXMLString(xml, "packagetitle", 0);
                try {
                    // parseDouble throws on both null and non-numeric text. Either way the price
                    // stays 0.0, the problem is logged, and the package is still added.
                    trp.price = Double.parseDouble(CXml.parseXMLString(xml, "packageprice", 0));
                } catch (Exception e) {
                    CLog.log("Bad package price in " + path);
                }
                group.packagelist.addElement(trp);
            }
            groups.addElement(group);
        }
        return groups;
    }
}
