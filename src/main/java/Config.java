// 编译期常量
public final class Config
{
	// KEY_STAR 跳关，只在调试版打开
	public static final boolean debug = false;
	// 字体 /k13.hex 的格高
	public static final int fontHeight = 9;
	// 两行文字之间的空隙
	public static final int lineSpacing = 3;
}
