import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**Turns the 3D distance map in the float stack of the image given to setup into its distance
 * ridge, in place: a voxel keeps its distance d only where no 26-neighbour's ball holds its ball,
 * that is no neighbour has a distance of at least d plus the length of the offset to it; every
 * other voxel becomes 0.
 */
public class DistanceMapToDistanceRidge implements PlugInFilter {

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
		float[][] map = new float[istN][];
		// Reads go to this copy, so voxels zeroed in place do not change later decisions.
		for(int k = 0; k < istN; k++) map[k] = ((float[])ist.getPixels(k + 1)).clone();
		for(int k = 0; k < istN; k++){
			float[] plane = (float[])ist.getPixels(k + 1);
			for(int j = 0; j < istL; j++){
				for(int i = 0; i < istM; i++){
					float d = map[k][j*istM + i];
					for(int c = Math.max(0, k - 1); d > 0 && c <= Math.min(istN - 1, k + 1); c++){
						for(int b = Math.max(0, j - 1); b <= Math.min(istL - 1, j + 1); b++){
							for(int a = Math.max(0, i - 1); a <= Math.min(istM - 1, i + 1); a++){
								// The offset is 1, sqrt 2 or sqrt 3. A face neighbour of 3 clears
								// a voxel of 2, since 3 >= 2 + 1.
								double offset = Math.sqrt((c - k)*(c - k) + (b - j)*(b - j) + (a - i)*(a - i));
								// offset > 0 skips the voxel itself.
								if(offset > 0 && map[c][b*istM + a] >= d + offset) plane[j*istM + i] = 0;
							}
						}
					}
				}
			}
		}
	}

}
