package at.ixdavan.bauinf.position;

// this interface serves only to mark all classes that interact with the user
public interface UserPositionInteraction {
    // this interface needs no methods
}
