import ij.ImagePlus;
import ij.process.AutoThresholder;
import ij.process.ImageConverter;
import ij.process.StackStatistics;

import java.io.File;

/**An image stack of the chosen folder, 8-bit, with the voxels below its automatic (Otsu)
 * threshold set to 0, and whether the user picked it.
 */
public class ComstatImageData {

	private ImagePlus imp;
	private File path;
	private int threshold;
	private boolean selected = true;

	public ComstatImageData(ImagePlus imp, File path){
		this.imp = imp;
		this.path = path;
		// The planes below are read as byte arrays, which needs 8-bit.
		if(imp.getBitDepth() != 8) new ImageConverter(imp).convertToGray8();
		// One threshold from the whole stack's histogram, shared by all slices.
		threshold = new AutoThresholder().getThreshold(AutoThresholder.Method.Otsu, new StackStatistics(imp).histogram);
		for(int k = 1; k <= imp.getStackSize(); k++){
			byte[] plane = (byte[])imp.getStack().getPixels(k);
			for(int i = 0; i < plane.length; i++){
				// This works in place on the image's own planes. & 0xff reads the byte unsigned;
				// values at or above the threshold keep their level.
				if((plane[i]&0xff) < threshold) plane[i] = 0;
			}
		}
	}

	public ImagePlus getImagePlus(){
		return imp;
	}

	public int getThreshold(){
		return threshold;
	}

	public String getName(){
		return imp.getTitle();
	}

	public double getPx(){
		return imp.getCalibration().pixelWidth;
	}

	public double getPy(){
		return imp.getCalibration().pixelHeight;
	}

	public double getPz(){
		return imp.getCalibration().pixelDepth;
	}

	/** The folder the image came from. */
	public File getPath(){
		return path;
	}

	public boolean isSelected(){
		return selected;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}

}
