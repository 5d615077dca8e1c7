/*
 * Plain holder of a canvas size, an aspect-ratio range and a list of layers, which starts empty.
 */
package Common;

import java.util.ArrayList;
import java.util.List;

public class TEPAR {
    public int width;
    public int height;
    public double minaspectratio;
    public double maxaspectratio;
    public List<TEPLayer> layer = new ArrayList<TEPLayer>();
}
