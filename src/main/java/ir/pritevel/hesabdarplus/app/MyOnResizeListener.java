package ir.pritevel.hesabdarplus.app;

/**
 * Told by a MyButton when its size changes; subclasses act on it.
 */
public class MyOnResizeListener {
	public void OnResize(int id, int xNew, int yNew, int xOld, int yOld) {
	}
}
