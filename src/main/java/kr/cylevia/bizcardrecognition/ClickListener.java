/*
 * Callbacks for a tap and a long press on the item at a position.
 */
package kr.cylevia.bizcardrecognition;

public interface ClickListener {
    void onClick(int position);
    void onLongClick(int position);
}
