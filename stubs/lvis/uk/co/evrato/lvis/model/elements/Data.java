// Stand-in for the LViS SDK's data element (not available): content such as an article, video or
// notification, told apart by its content type and custom fields.
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.Frame;

public class Data extends Frame
{
}
