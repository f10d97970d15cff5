/*
 * Lazily created singleton holding package-private flags that other classes read and set; the
 * first getInstance call creates it without synchronization, and both flags start false.
 */
package jp.calbelix.Hanako;

/**
 * @brief MobileClipに関する変数を保持するClass
 * 
 * MobileClipの複数のクラスで参照したい変数をこのクラスにまとめておき、
 * 複数のクラス間でStatic状態のインスタンスを共有する。
 */
public class CalbeLixParams {
	
	// シングルトンにするために、privateコンストラクタにする
	private CalbeLixParams() {
		
	}
	
	// Static状態でインスタンスを保持する
	private static CalbeLixParams mThis = null;
	
	public static CalbeLixParams getInstance() {
		if (mThis == null) {
			mThis = new CalbeLixParams();
		}
		return mThis;
	}
	
	boolean mIsOfflineInvoked;
	boolean mIsPremium;
	
}
