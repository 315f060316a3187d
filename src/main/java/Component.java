/*
 * Holds the data of one UI item as a Message subclass: position, size, text, label, an item list,
 * coordinate arrays, a handler, a target and flags. Each constructor fills a different subset of
 * fields and passes a code to Message. Several pass a fixed code and ignore their behaviour
 * argument, so the constructor chosen fixes the code.
 */
import java.util.Vector;

//UI控件
public final class Component extends Message
{
	int code;// 类编号
	Actor handler;// 处理类
	int posX;
	int posY;
	Vector items = null;// 条目
	int[] xs = null;
	int[] ys = null;
	Fighter target = null;// 自身
	String text;// 文本
	/**
	 * Defaults to false; the label, text-only and widths constructors leave it false.
	 */
	boolean visible;// 可见否
	boolean selected = false;
	int width;
	int height; 
	int anchor = 2;
	String label = "";// 显示文字
	boolean focusable = true;// 焦点
	
	Component(int behaviour, int action, int x, int y, int anchor, String label)
	{
		// behaviour is ignored; Message always receives 35 here.
		super(35);
		this.code = 0;
		this.posX = x;
		this.posY = y;
		this.anchor = anchor;
		this.label = label;
	}
	
	Component(int behaviour, Fighter target)
	{
		super(36);
		this.visible = true;
		this.target = target;
	}
	
	Component(int behaviour, String text, int x, int y, int anchor)
	{
		super(89);
		this.visible = true;
		this.text = text;
		// The arguments land shifted: x goes to code, y to posX and anchor to posY.
		this.code = x;
		this.posX = y;
		this.posY = anchor;
	}

	Component(int behaviour, int x, int y)
	{
		super(behaviour);
		this.visible = true;
		this.posX = x;
		this.posY = y;
	}
	
	Component(int behaviour, int[] xs, int[] ys, int width, int height)
	{
		super(behaviour);
		this.visible = true;
		this.xs = xs;
		this.ys = ys;
		// width and height are stored in posX and posY; the width and height fields stay 0.
		this.posX = width;
		this.posY = height;
	}
	
	Component(int behaviour, int code, int x, int y)
	{
		super(behaviour);
		this.visible = true;
		this.code = code;
		this.posX = x;
		this.posY = y;
	}
	
	Component(int behaviour, int code){
		super(behaviour);
		this.visible = true;
		this.code = code;
	}
	
	Component(int behaviour, int code, Actor actor)
	{
		super(behaviour);
		this.visible = true;
		this.code = code;
		this.handler = actor;
	}
	
	public Component(int behaviour, int code, boolean selected)
    {
        super(21);
        this.code = code;
        this.visible = true;
        this.selected = selected;
    }

    public Component(int behaviour, String text)
    {
        super(behaviour);
        this.text = text;
    }
    
	public Component(int behaviour, String s, int[] widths){
    	super(behaviour);
    	text = s;
        xs = widths;
    }
	
	Component(int behaviour, Vector items, int x, int y, boolean isBreak, boolean isSlide)
	{
		super(38);
		this.items = items;
		this.posX = x;
		this.posY = y;
		// isBreak is stored in visible and isSlide in selected.
		this.visible = isBreak;
		this.selected = isSlide;
	}
	
	Component(int behaviour, int x, int y, int w, int h){
		super(behaviour);
		this.visible = true;
		this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
	}
	
	Component(int behaviour, int code, int x, int y, Actor actor)
	{
		super(22);
		this.visible = true;
		this.code = code;
		this.posX = x;
		this.posY = y;
		this.handler = actor;
	}
	
	public Component(int id, String s, int[] widths, Actor actor){
    	super(id);
    	text = s;
        xs = widths;
        this.handler = actor;
    }
	
}
