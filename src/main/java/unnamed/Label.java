/*
 * Places a text item or button on the 176x182 screen and redraws it only when it has changed.
 * Anchor flags set an absolute base position in the constructor and an alignment offset in layout.
 * Setters first invalidate the old rectangle through GameCore, then lay out again and mark the
 * label dirty, so draw paints it once. Type 1 is plain text; type 2 is a button drawn in style 2
 * while its group is the active one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Label {

    public int flags;
    public short x, y;
    public int drawX, drawY;
    public int textWidth;
    public int textHeight;
    public boolean dirty;
    public boolean visible;
    public int offsetX;
    public int offsetY;
    public int kind;
    public String text;
    public int value;
    public int group;
    public int type;
    public boolean enabled;
    public int style;

    public Label(int anchor, int dx, int dy) {
        dirty = true;
        visible = true;
        enabled = true;
        style = 1;
        flags = anchor;
        offsetX = 0;
        offsetY = 0;
        // Bit 8 takes precedence over bit 1, and bit 0x20 over bit 2. x and y become absolute
        // screen positions, for example flags 1 with dx=0 gives x=88.
        if ((anchor & 8) != 0) {
            offsetX = 176;
        } else if ((anchor & 1) != 0) {
            offsetX = 88;
        }
        if ((anchor & 0x20) != 0) {
            offsetY = 182;
        } else if ((anchor & 2) != 0) {
            offsetY = 91;
        }
        x = (short) (dx + offsetX);
        y = (short) (dy + offsetY);
    }

    /**
     * repaintArea comes before layout so the rectangle invalidated is the old one, not the new.
     */
    public void setText(String s) {
        text = s;
        repaintArea();
        layout();
        dirty = true;
    }

    public void setSuffixedText(String s) {
        if (type == 1) {
            setText(s + "_");
        }
    }

    public void setX(int i) {
        repaintArea();
        x = (short) (i + offsetX);
        dirty = true;
        layout();
    }

    /**
     * Types other than 1 and 2 have width 0.
     */
    public int getTextWidth() {
        switch (type) {
            default: break;
            case 1:
            case 2:
                return GameCore.textWidth(text);
        }
        return 0;
    }

    public boolean isButton() {
        return type == 2;
    }

    /**
     * Clears every slot that refers to this label, then invalidates its area so it disappears on
     * the next redraw.
     */
    public void remove() {
        for (int i = 0; i < GameCore.labels.length; i++) {
            if (GameCore.labels[i] == this) {
                GameCore.labels[i] = null;
            }
        }
        repaintArea();
    }

    public void repaintArea() {
        // The rectangle reaches 2 pixels above drawY.
        GameCore.invalidate(drawX, drawY - 2, textWidth, textHeight + 2);
    }

    public void setTitle(String s) {
        type = 1;
        text = s.toUpperCase();
        layout();
    }

    /**
     * Flag 1 centres the text and flag 8 right-aligns it; flags 2 and 0x20 raise it by 4 and 8.
     * Example: width 40 at x=88 with flag 1 gives drawX 68.
     */
    public void layout() {
        drawX = x;
        drawY = y;
        textWidth = getTextWidth();
        textHeight = 11;
        if ((flags & 1) != 0) {
            drawX -= textWidth >> 1;
        }
        if ((flags & 8) != 0) {
            drawX -= textWidth;
        }
        if ((flags & 2) != 0) {
            drawY -= 4;
        }
        if ((flags & 0x20) != 0) {
            drawY -= 8;
        }
    }

    public void initButton(String s, int buttonGroup, int buttonValue) {
        setTitle(s);
        type = 2;
        group = buttonGroup;
        value = buttonValue;
    }

    public void setArrow(int i) {
        if (i == -1) {
            setTitle("<");
        } else {
            setTitle(">");
        }
    }

    /**
     * Only a button in the active group can be selected. The previous and new selections are both
     * marked dirty so both get redrawn.
     */
    public void select() {
        if (type == 2 && GameCore.activeGroup == group && GameCore.selectedLabel != this) {
            if (GameCore.selectedLabel != null) {
                GameCore.selectedLabel.dirty = true;
            }
            GameCore.selectedLabel = this;
            dirty = true;
        }
    }

    public void draw(Graphics graphics) {
        // dirty is cleared before drawing, so each change is drawn once and disabled labels keep
        // their flag.
        if (enabled && dirty) {
            dirty = false;
            if (type == 1) {
                drawText(graphics, style);
            } else if (type == 2) {
                if (GameCore.activeGroup == group) {
                    drawText(graphics, 2);
                } else {
                    drawText(graphics, 1);
                }
            }
        }
    }

    public void drawText(Graphics graphics, int i) {
        GameCore.drawString(graphics, text, drawX, drawY, i, true);
    }
}
