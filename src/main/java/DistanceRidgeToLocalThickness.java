import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.util.Arrays;

/**Turns the distance ridge in the float stack of the image given to setup into the local
 * thickness, in place: each voxel closer than d to a ridge voxel with distance d gets the largest
 * such 2d, the diameter of the largest ball that holds it; a voxel that no ball reaches is 0.
 */
public class DistanceRidgeToLocalThickness implements PlugInFilter {

	private ImagePlus imp;

	public int setup(String arg, ImagePlus imp){
		this.imp = imp;
		return DOES_32;
	}

	public void run(ImageProcessor ip){
		ImageStack ist = imp.getStack();
		int istN = ist.getSize();
		int istM = ist.getWidth();
		int istL = ist.getHeight();
		float[][] ridge = new float[istN][];
		for(int k = 0; k < istN; k++){
			ridge[k] = ((float[])ist.getPixels(k + 1)).clone();
			// The output starts at 0, and the ridge is read from the copy.
			Arrays.fill((float[])ist.getPixels(k + 1), 0);
		}
		for(int k = 0; k < istN; k++){
			for(int j = 0; j < istL; j++){
				for(int i = 0; i < istM; i++){
					float d = ridge[k][j*istM + i];
					// This is the bounding cube of the ball: d = 2.5 gives r = 3, a 7x7x7 cube
					// clipped to the stack.
					int r = (int)Math.ceil(d);
					for(int c = Math.max(0, k - r); c <= Math.min(istN - 1, k + r); c++){
						float[] plane = (float[])ist.getPixels(c + 1);
						for(int b = Math.max(0, j - r); b <= Math.min(istL - 1, j + r); b++){
							for(int a = Math.max(0, i - r); a <= Math.min(istM - 1, i + r); a++){
								// Only voxels strictly inside the ball count, so d = 0 writes
								// nothing. Where balls overlap, the larger 2d wins.
								if((c - k)*(c - k) + (b - j)*(b - j) + (a - i)*(a - i) < d*d && plane[b*istM + a] < 2*d) plane[b*istM + a] = 2*d;
							}
						}
					}
				}
			}
		}
	}

}
