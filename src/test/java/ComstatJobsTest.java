import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;

import java.awt.Checkbox;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test a job, each through the calls that the window makes; they need a display (xvfb-run). */
public class ComstatJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An 8-bit stack at background level, with 255 in each box {x0, y0, x1, y1, k0, k1}, ends included. */
	static ImagePlus stack(String title, int width, int height, int slices, int background, int[]... boxes){
		ImageStack ist = new ImageStack(width, height);
		for(int k = 1; k <= slices; k++){
			byte[] plane = new byte[width*height];
			Arrays.fill(plane, (byte)background);
			for(int[] b : boxes){
				// Rows are filled only in slices k0..k1; the range test sits in the loop
				// condition.
				for(int y = b[1]; k >= b[4] && k <= b[5] && y <= b[3]; y++){
					for(int x = b[0]; x <= b[2]; x++) plane[y*width + x] = (byte)255;
				}
			}
			ist.addSlice(null, plane);
		}
		return new ImagePlus(title, ist);
	}

	/** stripes: rows 0, 2, ..., 18 at 255, so the 3x3 median leaves row 4 of slice 3 at 0. tall: more slices than rows. */
	static ImagePlus[] stripesAndTall(){
		int[][] rows = new int[10][];
		for(int y = 0; y < 10; y++) rows[y] = new int[]{0, 2*y, 19, 2*y, 1, 6};
		// tall is 20x3, with its block at x 5..14 over all rows and slices 2..5.
		return new ImagePlus[]{stack("stripes", 20, 20, 6, 0, rows), stack("tall", 20, 3, 6, 0, new int[]{5, 0, 14, 2, 2, 5})};
	}

	/** Ticks the function's box and runs it on each image, Save and Batch mode on, as the window does. */
	void run(ComstatFunction function, ImagePlus... images) throws Exception {
		Vector<ComstatImageData> CIDs = new Vector<ComstatImageData>();
		// All images share the temporary folder, where saved files land.
		for(ImagePlus imp : images) CIDs.add(new ComstatImageData(imp, folder.getRoot()));
		((Checkbox)function.toolboxContainer.getComponent(0)).setState(true);
		for(int ix = 0; ix < CIDs.size(); ix++) function.runIfSelected(CIDs, ix, true, true);
	}

	ImageStack saved(String fileName){
		return IJ.openImage(new File(folder.getRoot(), fileName).getPath()).getStack();
	}

	static int count(String text, String part){
		// Limit -1 keeps trailing empty strings, so a part at the very end still counts: "A-B-"
		// split by "-" gives 3 pieces, 2 matches.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void startRunsTheTickedImagesOnlyAndSavesTheirResults() throws Exception {
		// a.tif's dim background is below its threshold, so only its 10x10 block is biomass.
		IJ.saveAsTiff(stack("a", 20, 20, 3, 30, new int[]{5, 5, 14, 14, 1, 3}), folder.getRoot() + "/a.tif");
		IJ.saveAsTiff(stack("b", 20, 20, 3, 0, new int[]{2, 2, 9, 9, 1, 3}), folder.getRoot() + "/b.tif");
		// Macro options reach only threads whose name starts with Run$_, so IJ.getDirectory takes
		// the folder from them instead of a dialog.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions("folder=" + folder.getRoot());
		ComstatPlugin start = new ComstatPlugin();
		start.run("");
		((JComstatImageDataCheckBox)start.getComponent(1)).doClick();
		((Checkbox)start.functions[0].toolboxContainer.getComponent(0)).setState(true);
		start.save.setState(true);
		start.batchMode.setState(true);
		start.runButton.dispatchEvent(new ActionEvent(start.runButton, ActionEvent.ACTION_PERFORMED, "Run"));
		String results = new String(Files.readAllBytes(new File(folder.getRoot(), "DiffuDist.txt").toPath()), "UTF-8");
		assertTrue(results.startsWith("Diffusion distance\n\nDIFFUSION DISTANCE\n"));
		// One header, because the kind's results are saved once, at the end of the run.
		assertEquals(1, count(results, "DIFFUSION DISTANCE"));
		// The centre of the 10x10 block lies 5 rings in.
		assertTrue(results.contains("a.tif\nMaximum diffusion distance (\u00b5m):\t5.00000\n"));
		// Every image starts selected; the click on component 1, b.tif's box after sorting, leaves
		// b.tif out.
		assertFalse(new File(folder.getRoot(), "3D_Euclidean_Distance_Transform_of_b.tif.tif").exists());
	}

	@Test
	public void diffusionDistanceOfABlock() throws Exception {
		ComstatMessageWindow msgOut = new ComstatMessageWindow();
		// Each slice of block: 255 at x and y 5..14, whose rings have distances 1..5, 220 in all over
		// 400 voxels. edges: background in row 0 and in the top slice, right beside the object.
		run(new DiffusionDistance3D(msgOut), stack("block", 20, 20, 3, 0, new int[]{5, 5, 14, 14, 1, 3}),
				stack("edges", 20, 20, 4, 0, new int[]{5, 1, 14, 10, 1, 3}));
		run(new DiffusionDistance3D(msgOut), stripesAndTall());
		assertTrue(msgOut.getTextPanel().getText().contains("(\u00b5m):\t5.00000\nAverage diffusion distance (\u00b5m):\t0.55000"));
		ImageStack map = saved("3D_Euclidean_Distance_Transform_of_block.tif");
		// Arguments are x, y, then the 0-based slice: (4, 4) is background beside the block's
		// corner.
		assertEquals(0, map.getVoxel(4, 4, 1), 0);
		assertEquals(1, map.getVoxel(5, 5, 1), 0);
		assertEquals(1, map.getVoxel(10, 14, 1), 0);
		assertEquals(5, map.getVoxel(9, 9, 1), 0);
		map = saved("3D_Euclidean_Distance_Transform_of_edges.tif");
		// Row 1 lies next to background row 0.
		assertEquals(1, map.getVoxel(10, 1, 0), 0);
		// Index 2, the third slice, lies beside the empty fourth.
		assertEquals(1, map.getVoxel(10, 5, 2), 0);
		// The median cleared this voxel, so its distance is 0.
		assertEquals(0, saved("3D_Euclidean_Distance_Transform_of_stripes.tif").getVoxel(10, 4, 2), 0);
		// Slice 3 of tall lies 2 slices from the background slice 1.
		assertEquals(2, saved("3D_Euclidean_Distance_Transform_of_tall.tif").getVoxel(10, 1, 2), 0);
	}

	@Test
	public void localThicknessOfASlab() throws Exception {
		// 6 voxels thick, rows 5..10, across the whole width and depth.
		run(new LocalThickness3D(new ComstatMessageWindow()), stack("slab", 20, 20, 3, 0, new int[]{0, 5, 19, 10, 1, 3}));
		run(new LocalThickness3D(new ComstatMessageWindow()), stripesAndTall());
		assertEquals(0, saved("Local_Thickness_of_stripes.tif").getVoxel(10, 4, 2), 0);
		// tall's block is 4 slices thick.
		assertEquals(4, saved("Local_Thickness_of_tall.tif").getVoxel(10, 1, 2), 0);
		ImageStack thickness = saved("Local_Thickness_of_slab.tif");
		for(int y = 0; y < 20; y++){
			boolean inside = y >= 5 && y <= 10;
			assertEquals(inside ? 6 : 0, thickness.getVoxel(10, y, 1), inside ? 1 : 0);
		}
	}

	@Test
	public void fractalDimensionOfTheColoniesOnTheSubstratum() throws Exception {
		ComstatMessageWindow msgOut = new ComstatMessageWindow();
		// A filled square, dimension 1, and a comb of five teeth, 1.1352 by counting the pixels of
		// its outline dilated to 3x3 and to 7x7: 1.068 on average.
		int[][] colonies = {{40, 8, 54, 22, 1, 2}, {5, 35, 34, 48, 1, 1}, {6, 30, 7, 34, 1, 1}, {10, 30, 11, 34, 1, 1},
				{14, 30, 15, 34, 1, 1}, {18, 30, 19, 34, 1, 1}, {22, 30, 23, 34, 1, 1}};
		// A colony under the minimum size leaves the average as it is.
		int[][] withSmallColony = Arrays.copyOf(colonies, colonies.length + 1);
		// This 9x9 colony, 81 pixels, is only in the second image.
		withSmallColony[colonies.length] = new int[]{44, 40, 52, 48, 1, 1};
		run(new FractalDimension(msgOut), stack("colonies", 60, 60, 2, 0, colonies), stack("small", 60, 60, 2, 0, withSmallColony));
		// One line for each image, both the same.
		assertEquals(2, count(msgOut.getTextPanel().getText(), "Average fractal dimension:\t1.068\n"));
	}

}
