/**
 * Four packed 0xRRGGBB colour values; the block-local array in the static initializer is never
 * stored.
 */
public final class ConstantTable {
	public static final int[] values = {0x474d57, 0x342b17, 0x714734, 0x445835};

	static {
		int[] alternateValues = {0x272e37, 0x9a8c5d, 0x1e0b00, 0x569ea1};
	}
}
