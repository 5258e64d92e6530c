/*
 * Passes the element's value field and then its name field to a visitor, skipping any that is
 * null, so a visitor sees at most two fields, in that order.
 */
package app.visit;

import fields.Field2;
import fields.NameField;
import fields.ValueField;

public final class FieldHolder extends Element
{
	private ValueField valueField;
	private NameField nameField;

	@Override
	public void accept(Visitor visitor)
	{
		visitIfPresent(valueField, visitor);
		visitIfPresent(null, visitor);
		visitIfPresent(null, visitor);
		visitIfPresent(nameField, visitor);
	}

	private static void visitIfPresent(Field2 field, Visitor visitor)
	{
		if (field != null)
		{
			visitor.visit(field);
		}
	}
}
