// Stands in for the ZBar Android binding's ImageScanner, whose native decoder can't be had: the
// Y800 (greyscale) frame goes to ZXing, which decodes the QR codes in it.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
    private final List<Symbol> mResults = new ArrayList<>();

    public void setConfig(int symbology, int config, int value) {
        // ZXing reads every row; the density settings only make ZBar faster.
    }

    /**
     * @return the number of codes found
     */
    public int scanImage(Image image) {
        mResults.clear();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
                image.height, 0, 0, image.width, image.height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            mResults.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            // no code in this frame
        }
        return mResults.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(new ArrayList<>(mResults));
    }
}
