/*
 * A mutable drawer entry: an id, an icon glyph, a title, and the action passed to the selection
 * listener when the entry is tapped. The adapter also uses the id as a row position and to decide
 * where the separator goes.
 */
package com.syvinix.katoen.navdrawer;

import com.syvinix.katoen.MainActivity;

public class NavigationDrawerItem {

    private int id;
    private String fontAwesomeIcon;
    private String titulo;
    private MainActivity.NavigationDrawerAction action;

    public NavigationDrawerItem(int id, String icon, String titulo, MainActivity.NavigationDrawerAction action) {
        this.id = id;
        this.fontAwesomeIcon = icon;
        this.titulo = titulo;
        this.action = action;
    }

    /**
     * This constructor leaves fontAwesomeIcon null, so the row's icon view receives null text.
     */
    public NavigationDrawerItem(int id, String titulo, MainActivity.NavigationDrawerAction action) {
        this.id = id;
        this.titulo = titulo;
        this.action = action;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public MainActivity.NavigationDrawerAction getAction() {
        return action;
    }

    public void setAction(MainActivity.NavigationDrawerAction action) {
        this.action = action;
    }

    public String getFontAwesomeIcon() {
        return fontAwesomeIcon;
    }

    public void setFontAwesomeIcon(String fontAwesomeIcon) {
        this.fontAwesomeIcon = fontAwesomeIcon;
    }
}
