// Stands in for the ZBar Android binding's Image: a camera frame of the given size and format.
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String fourcc) {
        this.width = width;
        this.height = height;
        this.format = fourcc;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
