/**
 * Two sets of four packed 0xRRGGBB colour values, one entry per level group: backgroundColors fills the
 * background and scoreBoxColors the score box.
 */
public final class ConstantTable {
	public static final int[] backgroundColors = {0x474d57, 0x342b17, 0x714734, 0x445835};

	public static final int[] scoreBoxColors = {0x272e37, 0x9a8c5d, 0x1e0b00, 0x569ea1};
}
