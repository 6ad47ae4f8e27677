import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;

import java.awt.Panel;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Vector;

import ome.xml.model.enums.EnumerationException;

/**A function of the window: it adds its Checkbox to toolboxContainer, runs on each picked image
 * when ticked, and prints its results to msgOut. Float arrays of a slice are width*height, index
 * y*width+x.
 */
public abstract class ComstatFunction {

	// Background that increaseCanvas adds on every side; the 7x7 dilation needs 3.
	static final int CANVAS_BORDER = 3;

	protected ComstatMessageWindow msgOut;
	Panel toolboxContainer = new Panel();
	DecimalFormat highPrecision = new DecimalFormat("0.00000");
	DecimalFormat medPrecision = new DecimalFormat("0.000");

	public ComstatFunction(ComstatMessageWindow msgOut){
		this.msgOut = msgOut;
	}

	/**
	 * Called once for each selected image, with ix its place in CIDs. save and batchMode are the
	 * window's two boxes as they stand at the run.
	 */
	public abstract void runIfSelected(Vector<ComstatImageData> CIDs, int ix, boolean save, boolean batchMode) throws EnumerationException;

	void saveImage(ImagePlus imp, String folder, String fileName){
		new FileSaver(imp).saveAsTiff(folder + File.separator + fileName);
	}

	void increaseCanvas(ImagePlus imp){
		ImageStack in = imp.getStack();
		// Each side grows by the border, so a 20x20 slice becomes 26x26. The new processor of the
		// same type starts empty, so the border is 0, like the background.
		ImageStack out = new ImageStack(in.getWidth() + 2*CANVAS_BORDER, in.getHeight() + 2*CANVAS_BORDER);
		for(int k = 1; k <= in.getSize(); k++){
			ImageProcessor ip = in.getProcessor(k).createProcessor(out.getWidth(), out.getHeight());
			ip.insert(in.getProcessor(k), CANVAS_BORDER, CANVAS_BORDER);
			out.addSlice(in.getSliceLabel(k), ip);
		}
		imp.setStack(out);
	}

	void decreaseCanvas(ImagePlus imp){
		ImageStack in = imp.getStack();
		// Only for a stack grown by increaseCanvas: the crop takes the border off each side, so
		// 26x26 goes back to 20x20.
		imp.setStack(in.crop(CANVAS_BORDER, CANVAS_BORDER, 0, in.getWidth() - 2*CANVAS_BORDER, in.getHeight() - 2*CANVAS_BORDER, in.getSize()));
	}

	/** Gives colour to the zeros 4-connected to (x, y), recursively. */
	void colourBackground(int y, int x, float[] a, float colour, int height, int width){
		// Bounds are tested before the array is read. colour must be nonzero, or a filled pixel
		// still reads as 0 and the recursion never ends.
		if(x < 0 || y < 0 || x >= width || y >= height || a[y*width + x] != 0) return;
		a[y*width + x] = colour;
		colourBackground(y - 1, x, a, colour, height, width);
		colourBackground(y + 1, x, a, colour, height, width);
		colourBackground(y, x - 1, a, colour, height, width);
		colourBackground(y, x + 1, a, colour, height, width);
	}

	/** The object pixels that touch background keep their value; all else is 0. */
	float[] outline(float[] a, int width, int height){
		// This is 1 only where the whole 3x3 square is nonzero. At the image edge the square is
		// clipped to fewer than 9 pixels, so object pixels on the edge always count as outline.
		float[] inside = square(a, width, height, 1, 9, 1);
		for(int i = 0; i < a.length; i++){
			inside[i] = inside[i] == 0 ? a[i] : 0;
		}
		return inside;
	}

	/** value wherever a nonzero pixel lies within the 3x3 square, or the 7x7 one when large. */
	float[] dilate(float[] a, int width, int height, float value, boolean large){
		return square(a, width, height, large ? 3 : 1, 1, value);
	}

	double sum(float[] a){
		double sum = 0;
		for(float v : a) sum += v;
		return sum;
	}

	/** A new 8-bit stack, 255 where a voxel is nonzero. */
	ImageStack imageStackToBinary(ImageStack stack){
		ImageStack out = new ImageStack(stack.getWidth(), stack.getHeight());
		for(int k = 1; k <= stack.getSize(); k++){
			ImageProcessor ip = stack.getProcessor(k).convertToByte(false).duplicate();
			ip.threshold(0);
			out.addSlice(null, ip);
		}
		return out;
	}

	/** 1 for a nonzero pixel with a nonzero 8-neighbour, else 0. */
	float[] removeSinglePixelNoise(byte[] bytes, int width, int height){
		float[] a = (float[])new ByteProcessor(width, height, bytes).convertToFloat().getPixels();
		// The centre counts itself, so need 2 means one nonzero neighbour besides it.
		float[] neighbours = square(a, width, height, 1, 2, 1);
		for(int i = 0; i < a.length; i++){
			a[i] = a[i] != 0 ? neighbours[i] : 0;
		}
		return a;
	}

	/** Binary median over a square of about size pixels. */
	float[] medianFilter(float[] a, int width, int height, int size){
		// An odd side from size: 20 gives 4, kept even, then 5; 9 gives 3; below 4 gives 1, which
		// keeps every nonzero pixel as 1.
		int side = (int)Math.sqrt(size)/2*2 + 1;
		// A majority of the square, so 5x5 needs 13. The square is clipped at the edges but the
		// need is not, so objects thin out there.
		return square(a, width, height, side/2, side*side/2 + 1, 1);
	}

	/** Binary erosion over a square of about size pixels. */
	float[] erosionFilter(float[] a, int width, int height, int size){
		int side = (int)Math.sqrt(size)/2*2 + 1;
		// Every pixel of the square must be nonzero, so once side is over 1, each pixel within
		// side/2 of the image edge becomes 0.
		return square(a, width, height, side/2, side*side, 1);
	}

	/** 1 on each 8-connected object of the original slice that keeps a pixel in filtered, else 0. */
	float[] find8ConnectedBlobs(float[] filtered, byte[] originalBytes, int height, int width){
		// The seeds come from filtered, the filled shapes from the unfiltered slice.
		return fill8((float[])new ByteProcessor(width, height, originalBytes).convertToFloat().getPixels(), filtered, width, false);
	}

	/** Labels each 8-connected object with its own value 2, 3, ...; background stays 0. */
	float[] colourBlobs(float[] a, int height, int width){
		return fill8(a, a, width, true);
	}

	/** Fills each 8-connected object of a that holds a nonzero pixel of seeds with 1, or with its own label from 2 when labels. */
	private float[] fill8(float[] a, float[] seeds, int width, boolean labels){
		float[] out = new float[a.length];
		for(int i = 0; i < a.length; i++){
			// -1 marks object pixels not yet filled. fill8 fills only pixels of the start value,
			// so a filled object is never filled again.
			out[i] = a[i] != 0 ? -1 : 0;
		}
		FloatProcessor ip = new FloatProcessor(width, a.length/width, out);
		FloodFiller filler = new FloodFiller(ip);
		int label = 1;
		for(int i = 0; i < a.length; i++){
			if(seeds[i] != 0 && out[i] == -1){
				// Labels start at 2, because label begins at 1 and is raised before use.
				ip.setValue(labels ? ++label : 1);
				filler.fill8(i%width, i/width);
			}
		}
		for(int i = 0; i < a.length; i++){
			// Objects with no seed are still -1 and become 0.
			out[i] = Math.max(out[i], 0);
		}
		return out;
	}

	/** value where at least need pixels of the (2r+1)x(2r+1) square around a pixel are nonzero, else 0. */
	private float[] square(float[] a, int width, int height, int r, int need, float value){
		float[] out = new float[a.length];
		for(int y = 0; y < height; y++){
			for(int x = 0; x < width; x++){
				int n = 0;
				for(int v = Math.max(0, y - r); v <= Math.min(height - 1, y + r); v++){
					for(int u = Math.max(0, x - r); u <= Math.min(width - 1, x + r); u++){
						if(a[v*width + u] != 0) n++;
					}
				}
				out[y*width + x] = n >= need ? value : 0;
			}
		}
		return out;
	}

}
