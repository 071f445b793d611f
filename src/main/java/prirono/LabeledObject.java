package prirono;

public class LabeledObject extends Waitable {
  
  private final Object soul; // The labeled object
  private final String rap; // The label
  
  LabeledObject(Object of, String like) {
    this.soul = of;
    this.rap = like;
  }
  
  /**
   * @return the object followed by its label
   */
  @Override
  public String toString() {
    // Throws if the object is null.
    return this.soul.toString()+" "+this.rap;
  }
}
