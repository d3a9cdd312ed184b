/*
 * Lays out a weapon's name, group, damage type, attack and damage text in two rows of styled
 * buttons. Each setter stores its string and writes it to the button only if that button is bound,
 * so initLayout can reapply stored values after binding. setWeaponContainer fills all five fields
 * from one container, and initLayout prefers that container over the separate strings.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class WeaponView extends LinearLayout {

  StyledButton nameButton;
  StyledButton rangeButton;
  StyledButton typeButton;
  StyledButton attackButton;
  StyledButton damageButton;
  StyledButton extraButton;
  View rightSpacer;
  View leftSpacer;
  String weaponName;
  String weaponRange;
  String weaponType;
  String weaponAttack;
  String weaponDamage;
  Character.WeaponProficiencies.WeaponContainer weaponData = null;

  /**
   * Children are fetched by position and cast. layout_weapon must give two LinearLayout rows:
   * three StyledButtons in the first; a spacer, two buttons, a spacer and a button in the second.
   * Changing that order breaks these casts.
   */
  protected void initLayout(Context context, AttributeSet set)
  {
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.layout_weapon, this, true);
    setOrientation(VERTICAL);
    LinearLayout row = (LinearLayout) getChildAt(0);
    LinearLayout row2 = (LinearLayout) getChildAt(1);
    nameButton = (StyledButton) row.getChildAt(0);
    rangeButton = (StyledButton) row.getChildAt(1);
    typeButton = (StyledButton) row.getChildAt(2);
    leftSpacer = row2.getChildAt(0);
    attackButton = (StyledButton) row2.getChildAt(1);
    damageButton = (StyledButton) row2.getChildAt(2);
    rightSpacer = row2.getChildAt(3);
    extraButton = (StyledButton) row2.getChildAt(4);
    // Without a container, only non-null, non-empty strings are reapplied, so the buttons keep
    // their layout text for missing fields.
    if(weaponData != null)
    {
      setWeaponContainer(weaponData);
    }
    else
    {
      if(weaponName != null && weaponName.length() > 0)
        setWeaponName(weaponName);
      if(weaponRange != null && weaponRange.length() > 0)
        setWeaponRange(weaponRange);
      if(weaponType != null && weaponType.length() > 0)
        setWeaponType(weaponType);
      if(weaponAttack != null && weaponAttack.length() > 0)
        setWeaponAttack(weaponAttack);
      if(weaponDamage != null && weaponDamage.length() > 0)
        setWeaponDamage(weaponDamage);
    }
  }
  public WeaponView(Context context) {
    super(context);
    // With no AttributeSet passed, the buttons start from the layout's own values.
    initLayout(context, null);
  }
  public void setWeaponAttack(String attack)
  {
    weaponAttack = attack;
    if(attackButton != null)
      attackButton.setText(attack);
  }
  public void setWeaponContainer(Character.WeaponProficiencies.WeaponContainer container)
  {
    // A null container is ignored and leaves the previous weapon shown.
    if(container != null)
    {
      weaponData = container;
      setWeaponName(container.getWeaponName());
      // The range button shows the weapon group, and the type button shows the damage type name.
      setWeaponRange(container.getWeaponGroup());
      setWeaponType(container.getDamageTypeName());
      setWeaponAttack(container.formatAttackBonuses());
      setWeaponDamage(container.describeDamage());
    }
  }
  public void setWeaponDamage(String damage)
  {
    weaponDamage = damage;
    if(damageButton != null)
      damageButton.setText(damage);
  }
  public void setWeaponName(String name)
  {
    weaponName = name;
    if(nameButton != null)
      nameButton.setText(name);
  }
  public void setWeaponRange(String range)
  {
    weaponRange = range;
    if(rangeButton !=  null)
      rangeButton.setText(range);
  }
  public void setWeaponType(String type)
  {
    weaponType = type;
    if(typeButton != null)
      typeButton.setText(type);
  }
}
