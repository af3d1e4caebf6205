package javax.baja.ui;

/** Stand-in for the workbench's Command: a labelled operation; invoke() calls doInvoke(). */
public class Command
{
  public Command(BWidget owner, String label) { this.label = label; }

  public String getLabel() { return label; }

  public CommandArtifact invoke() { return doInvoke(); }
  public CommandArtifact doInvoke() { return null; }

  private final String label;
}
