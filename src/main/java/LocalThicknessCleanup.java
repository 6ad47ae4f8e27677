import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**Cleans the local thickness in the float stack of the image given to setup, in place: a nonzero
 * voxel with a zero 26-neighbour (the surface) takes the mean of its nonzero neighbours that are
 * not on the surface, where it has any.
 */
public class LocalThicknessCleanup implements PlugInFilter {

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
		float[][] thickness = new float[istN][];
		// Both passes read this copy, so an average never uses values already changed.
		for(int k = 0; k < istN; k++) thickness[k] = ((float[])ist.getPixels(k + 1)).clone();
		boolean[][] surface = new boolean[istN][istL*istM];
		// The first pass finds the surface, the second gives each surface voxel its neighbours' mean.
		for(int pass = 0; pass < 2; pass++){
			for(int k = 0; k < istN; k++){
				float[] plane = (float[])ist.getPixels(k + 1);
				for(int j = 0; j < istL; j++){
					for(int i = 0; i < istM; i++){
						// Pass 0 looks at every nonzero voxel; pass 1 only at those it marked.
						if(thickness[k][j*istM + i] == 0 || pass == 1 && !surface[k][j*istM + i]) continue;
						double sum = 0;
						int n = 0;
						for(int c = Math.max(0, k - 1); c <= Math.min(istN - 1, k + 1); c++){
							for(int b = Math.max(0, j - 1); b <= Math.min(istL - 1, j + 1); b++){
								for(int a = Math.max(0, i - 1); a <= Math.min(istM - 1, i + 1); a++){
									float t = thickness[c][b*istM + a];
									// Neighbours outside the stack are not visited, so a voxel on
									// the stack's faces is not surface for that alone.
									if(t == 0) surface[k][j*istM + i] = true;
									else if(!surface[c][b*istM + a]){
										sum += t;
										n++;
									}
								}
							}
						}
						// With no inner neighbour, the voxel keeps its value.
						if(pass == 1 && n > 0) plane[j*istM + i] = (float)(sum/n);
					}
				}
			}
		}
	}

}
