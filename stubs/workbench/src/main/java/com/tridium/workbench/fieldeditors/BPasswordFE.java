package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Topic;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;

/** Stand-in for the workbench's password field editor: its content is a text field; typing fires modified. */
public class BPasswordFE extends BWidget
{
  public static final Topic modified = newTopic(0, null);

  public BWidget getContent() { return content; }
  public void setReadonly(boolean v) { content.setEditable(!v); }

  private final BTextField content = new BTextField();
}
