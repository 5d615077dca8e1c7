/*
 * Plain holder of one layer: type, zindex, position, size, filename and prompt.
 */
package Common;

public class TEPLayer {
    public String type;
    public int zindex;
    public int startx;
    public int starty;
    public int width;
    public int height;
    public String filename;
    public String prompt;
}
